/* Stand-in for the unserved Baidu map SDK (stubs/android): keeps state so callers run; draws no map. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final LatLng target;
    private final LatLngBounds bounds;
    private final int width, height;

    MapStatusUpdate(LatLng target, LatLngBounds bounds, int width, int height) {
        this.target = target;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }

    MapStatus apply(MapStatus from, float minZoom, float maxZoom) {
        if (bounds == null) {
            return new MapStatus(target, from.zoom);
        }
        float zoom = from.zoom;
        double dLat = bounds.northeast.latitude - bounds.southwest.latitude;
        double dLon = bounds.northeast.longitude - bounds.southwest.longitude;
        if (dLat <= 0 && dLon <= 0) {
            zoom = maxZoom;
        } else if (width > 0 && height > 0) {
            double fit = Math.min(dLon > 0 ? width / dLon : Double.MAX_VALUE, dLat > 0 ? height / dLat : Double.MAX_VALUE);
            // The zoom is fitted on the flat degree scale MapView uses here, not on the SDK's
            // Mercator projection, so bounds far from the equator fit otherwise than in the SDK.
            zoom = (float) (Math.log(fit * 360 / 256) / Math.log(2));
        }
        return new MapStatus(bounds.getCenter(), Math.max(minZoom, Math.min(maxZoom, zoom)));
    }
}
