/* Stand-in for the unserved Baidu map SDK (stubs/android): keeps state so callers run; draws no map. */
package com.baidu.mapapi.map;

/** A point of interest tapped on the map; the stand-in has none. */
public final class MapPoi {
}
