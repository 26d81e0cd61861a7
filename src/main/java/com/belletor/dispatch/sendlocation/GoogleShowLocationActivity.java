/*
 * Shows a place on a Google MapView whose map arrives asynchronously. showPlace converts the BD-09
 * point and stores it with its name, and onMapReady stores the map. Both then call draw, which
 * does nothing until both are present, so the place may come before or after the map. Every
 * MapView lifecycle call is forwarded from the activity, including onCreate with the saved state,
 * onLowMemory and onSaveInstanceState.
 */
package com.belletor.dispatch.sendlocation;

import android.os.Bundle;
import android.view.View;

import com.belletor.dispatch.utils.GPSUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The place of a location message on Google Maps (map type 1), in GCJ-02 as the chat's map draws it.
 * The place waits for the map to be ready.
 */
public class GoogleShowLocationActivity extends LocationActivity implements OnMapReadyCallback {
    private static final float ZOOM = 16;
    private MapView mMapView;
    private GoogleMap mMap;
    private LatLng mPoint;
    private String mName;

    @Override
    protected View createMap(Bundle savedInstanceState) {
        mMapView = new MapView(this);
        // The Google MapView needs its own onCreate with the saved state before getMapAsync and
        // before any other lifecycle call.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        return mMapView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        draw();
    }

    @Override
    protected void showPlace(double latitude, double longitude, String name) {
        // Inside China, as judged by pointInChina, the point goes through bd09_To_Gcj02; elsewhere
        // the BD-09 input is used unchanged.
        double[] latLon = {latitude, longitude};
        if (GPSUtil.pointInChina(latitude, longitude)) {
            latLon = GPSUtil.bd09_To_Gcj02(latitude, longitude);
        }
        mPoint = new LatLng(latLon[0], latLon[1]);
        mName = name;
        draw();
    }

    private void draw() {
        // Either one may still be missing: showPlace runs from LocationActivity.onCreate, possibly
        // before the map is ready, and onMapReady can fire before the first fix on the Send
        // screen.
        if (mMap == null || mPoint == null) {
            return;
        }
        // Old markers are cleared so a moving fix leaves exactly one marker, and the camera jumps
        // to zoom 16 without animation.
        mMap.clear();
        mMap.addMarker(new MarkerOptions().position(mPoint).title(mName));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPoint, ZOOM));
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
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
    protected void onStop() {
        mMapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }
}
