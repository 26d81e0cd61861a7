/* Stand-in for the unserved Baidu map SDK (stubs/android): keeps state so callers run; draws no map. */
package com.baidu.mapapi.map;

import android.os.Bundle;

/** What BaiduMap.addOverlay turns into an Overlay. */
public abstract class OverlayOptions {
    Bundle extraInfo;

    abstract Overlay create(BaiduMap map);
}
