/* Stand-in for the unserved Baidu map SDK (stubs/android): keeps state so callers run; draws no map. */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {
    private int fillColor;
    private LatLng center;
    private Stroke stroke;
    private int radius;

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    /** In metres. */
    public CircleOptions radius(int radius) {
        this.radius = radius;
        return this;
    }

    @Override
    Overlay create(BaiduMap map) {
        return new Overlay(map, extraInfo) {
            @Override
            void draw(Canvas canvas, MapView view) {
                PointF p = view.toScreen(center);
                // Metres become degrees at a fixed 111320 m per degree on both axes, whatever the
                // latitude; the SDK draws the circle in metres on its own projected map.
                float r = (float) (radius / 111320.0 * view.pixelsPerDegree());
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(fillColor);
                canvas.drawCircle(p.x, p.y, r, paint);
                if (stroke != null) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(stroke.strokeWidth);
                    paint.setColor(stroke.color);
                    canvas.drawCircle(p.x, p.y, r, paint);
                }
            }
        };
    }
}
