/*
 * Shows a place on an osmdroid MapView at zoom 16, within the range 6 to 21, converting the BD-09
 * point through bd09_To_gps84 inside China. One marker overlay is created on the first showPlace
 * and moved on later calls, and the map is recentred each time. The activity forwards resume,
 * pause and detach to the MapView.
 */
package com.belletor.dispatch.sendlocation;

import android.os.Bundle;
import android.view.View;

import com.belletor.dispatch.utils.GPSUtil;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * The place of a location message on OpenStreetMap (map type 2), in WGS-84 as the chat's map draws it.
 */
public class OsmShowLocationActivity extends LocationActivity {
    private MapView mMapView;
    private Marker mMarker;

    @Override
    protected View createMap(Bundle savedInstanceState) {
        // osmdroid sends this user agent with its tile requests, so it is set before the MapView
        // exists.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        mMapView = new MapView(this);
        mMapView.setMultiTouchControls(true);
        mMapView.setMaxZoomLevel(21.0);
        mMapView.setMinZoomLevel(6.0);
        mMapView.getController().setZoom(16.0);
        return mMapView;
    }

    @Override
    protected void showPlace(double latitude, double longitude, String name) {
        double[] latLon = {latitude, longitude};
        if (GPSUtil.pointInChina(latitude, longitude)) {
            latLon = GPSUtil.bd09_To_gps84(latitude, longitude);
        }
        GeoPoint point = new GeoPoint(latLon[0], latLon[1]);
        // Created lazily and reused, so repeated fixes move one marker instead of stacking
        // overlays.
        if (mMarker == null) {
            mMarker = new Marker(mMapView);
            mMapView.getOverlays().add(mMarker);
        }
        mMarker.setPosition(point);
        mMarker.setTitle(name);
        mMapView.getController().setCenter(point);
        // Redraws so the moved marker appears without waiting for a map gesture.
        mMapView.invalidate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDetach();
        super.onDestroy();
    }
}
