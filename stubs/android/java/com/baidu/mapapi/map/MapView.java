/* Stand-in for the unserved Baidu map SDK (stubs/android): keeps state so callers run; draws the overlays on a plain area, no map. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * A plain view over a BaiduMap: draws the overlays on a flat (equirectangular) projection around the
 * status target, holds the info window as a child, pans on a drag and hands a tap to the marker under
 * it or to the map click listener.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map;
    private float downX, downY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        map = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Empty here; the SDK's view resumes its map rendering when this is called.
     */
    public void onResume() {
    }

    /**
     * Empty here; the SDK's view pauses its map rendering when this is called.
     */
    public void onPause() {
    }

    public void onDestroy() {
        // Only drops the overlays and the info window state; the SDK's view also releases its map
        // here.
        map.clear();
    }

    double pixelsPerDegree() {
        // Zoom z spans 256·2^z pixels over 360 degrees, with the same scale for latitude and
        // longitude, unlike the SDK's Mercator scale.
        return 256 * Math.pow(2, map.getMapStatus().zoom) / 360;
    }

    PointF toScreen(LatLng p) {
        LatLng c = map.getMapStatus().target;
        double ppd = pixelsPerDegree();
        return new PointF((float) (getWidth() / 2f + (p.longitude - c.longitude) * ppd),
                (float) (getHeight() / 2f - (p.latitude - c.latitude) * ppd));
    }

    LatLng fromScreen(float x, float y) {
        LatLng c = map.getMapStatus().target;
        double ppd = pixelsPerDegree();
        return new LatLng(c.latitude - (y - getHeight() / 2f) / ppd, c.longitude + (x - getWidth() / 2f) / ppd);
    }

    /** Fills the space it is given, as the SDK's map view does, also where its parent wraps it. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : map.getOverlays()) {
            overlay.draw(canvas, this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow window = map.getInfoWindow();
        if (window != null && window.view.getParent() == this) {
            View v = window.view;
            PointF p = toScreen(window.position);
            int l = (int) p.x - v.getMeasuredWidth() / 2;
            int t = (int) p.y + window.yOffset - v.getMeasuredHeight();
            v.layout(l, t, l + v.getMeasuredWidth(), t + v.getMeasuredHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag pans and a tap clicks; unlike the SDK's view, there is no pinch
        // zoom, rotation or fling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dragging || Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    dragging = true;
                    LatLng target = fromScreen(getWidth() / 2f - (event.getX() - downX), getHeight() / 2f - (event.getY() - downY));
                    downX = event.getX();
                    downY = event.getY();
                    map.changeStatus(new MapStatus(target, map.getMapStatus().zoom), 1);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        List<Overlay> overlays = map.getOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay o = overlays.get(i);
            if (o instanceof Marker && ((Marker) o).bounds(this).contains((int) x, (int) y)) {
                if (map.markerClickListener != null) {
                    map.markerClickListener.onMarkerClick((Marker) o);
                }
                return;
            }
        }
        if (map.mapClickListener != null) {
            map.mapClickListener.onMapClick(fromScreen(x, y));
        }
    }
}
