/*
 * Builds a Baidu MapView for LocationActivity's map box and draws each place passed to showPlace
 * as a single centred marker, with no coordinate conversion because the stored points are already
 * BD-09. The activity forwards lifecycle calls to the MapView: onResume after super, and onPause
 * and onDestroy before super.
 */
package com.belletor.dispatch.sendlocation;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.belletor.dispatch.R;

/**
 * The place of a location message on the Baidu map (map type 0).
 */
public class BaiduShowLocationActivity extends LocationActivity {
    private MapView mMapView;
    private BaiduMap mMap;

    @Override
    protected View createMap(Bundle savedInstanceState) {
        mMapView = new MapView(this);
        mMap = mMapView.getMap();
        // Zoom stays between level 3 and level 18, where the first argument is the maximum and the
        // second the minimum.
        mMap.setMaxAndMinZoomLevel(18, 3);
        return mMapView;
    }

    @Override
    protected void showPlace(double latitude, double longitude, String name) {
        LatLng point = new LatLng(latitude, longitude);
        // clear removes every overlay, so each new fix replaces the previous marker instead of
        // adding another one.
        mMap.clear();
        mMap.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_marker)));
        mMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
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
        mMapView.onDestroy();
        super.onDestroy();
    }
}
