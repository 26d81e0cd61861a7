/* Stand-in for the unserved Baidu map SDK (stubs/android): keeps state so callers run; draws no map. */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private static final int DEFAULT_SIZE = 48;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorX, anchorY;
    private Drawable drawable;

    Marker(BaiduMap map, MarkerOptions options) {
        super(map, options.extraInfo);
        position = options.position;
        icon = options.icon;
        anchorX = options.anchorX;
        anchorY = options.anchorY;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Draws this marker above the others, and hits it first. */
    public void setToTop() {
        if (map != null) {
            map.toTop(this);
        }
    }

    /** Where the icon sits on the view. */
    Rect bounds(MapView view) {
        if (drawable == null && icon != null) {
            drawable = icon.getDrawable(view.getContext());
        }
        int w = drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_SIZE;
        int h = drawable != null && drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_SIZE;
        PointF p = view.toScreen(position);
        int left = (int) (p.x - anchorX * w);
        int top = (int) (p.y - anchorY * h);
        return new Rect(left, top, left + w, top + h);
    }

    @Override
    void draw(Canvas canvas, MapView view) {
        Rect r = bounds(view);
        if (drawable != null) {
            drawable.setBounds(r);
            drawable.draw(canvas);
        }
    }
}
