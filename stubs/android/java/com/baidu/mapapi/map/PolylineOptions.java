/* Stand-in for the unserved Baidu map SDK (stubs/android): keeps state so callers run; draws no map. */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    private int width = 5;
    private int color = 0xFF000000;
    private List<LatLng> points = new ArrayList<>();

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions points(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        return this;
    }

    @Override
    Overlay create(BaiduMap map) {
        return new Overlay(map, extraInfo) {
            @Override
            void draw(Canvas canvas, MapView view) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStrokeWidth(width);
                paint.setColor(color);
                for (int i = 1; i < points.size(); i++) {
                    PointF a = view.toScreen(points.get(i - 1));
                    PointF b = view.toScreen(points.get(i));
                    canvas.drawLine(a.x, a.y, b.x, b.y, paint);
                }
            }
        };
    }
}
