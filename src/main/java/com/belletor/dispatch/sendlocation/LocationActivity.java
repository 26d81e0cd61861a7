/*
 * Hosts one place on a map that a subclass supplies through createMap and showPlace, with sends()
 * choosing the layout and the mode in onCreate. In show mode the place comes once from the intent
 * extras. In send mode, startLocating takes the newest last-known fix from the GPS and network
 * providers and subscribes to both. Each onLocationChanged then reverse-geocodes the fix, converts
 * it to BD-09 inside China and passes it to place, which stores it and updates the labels and the
 * map. The send button stays disabled until the first fix; send then hands the message text and a
 * JPEG snapshot of the map box to the connected service.
 */
package com.belletor.dispatch.sendlocation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belletor.dispatch.R;
import com.belletor.dispatch.app.BaseActivity;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.utils.GPSUtil;
import com.belletor.pttlib.service.InterpttService;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * One place on a map. The Show screens show the place of a location message (extras latitude,
 * longitude, name, address); the Send screens follow my position and send it into the conversation
 * (extras conv_type, conv_id) as a location message "lon----lat----name----address", the order the
 * chat rows read. Coordinates are Baidu's (BD-09), as the chat's map treats all positions; each map
 * converts them for itself.
 */
public abstract class LocationActivity extends BaseActivity implements LocationListener {
    /**
     * Width in pixels that the snapshot is scaled down to; the height keeps the map box's aspect
     * ratio.
     */
    private static final int THUMB_WIDTH = 240;

    private FrameLayout mMapBox;
    private TextView mTVName, mTVAddress;
    private Button mBtnSend;
    private LocationManager mLocationManager;
    /**
     * The target conversation, read only in send mode; both are 0 when the extras lack them.
     */
    private int mConvType, mConvId;
    /**
     * The last place shown, in BD-09; these are the values send puts into the message.
     */
    private double mLatitude, mLongitude;
    private String mName, mAddress;

    /** The map view, put into the screen's map box. */
    protected abstract View createMap(Bundle savedInstanceState);

    /** Shows and centres the place, given in Baidu coordinates. */
    protected abstract void showPlace(double latitude, double longitude, String name);

    /**
     * The Send subclasses override this to return true. It must return a constant, because it
     * picks the layout in getContentViewId and the mode in onCreate.
     */
    protected boolean sends() {
        return false;
    }

    @Override
    protected int getContentViewId() {
        return sends() ? R.layout.activity_send_location : R.layout.activity_show_location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLLLcd.setVisibility(View.GONE);
        mLLSendPtt.setVisibility(View.GONE);
        mTVBarTitle.setText(R.string.location);
        mIVBarLeft.setImageResource(R.drawable.arrow_left);
        mIVBarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mMapBox = findViewById(R.id.fl_location_map);
        // createMap runs after the layout is set and before any place is shown, so a subclass's
        // showPlace can rely on the view fields that createMap set.
        mMapBox.addView(createMap(savedInstanceState));
        mTVName = findViewById(R.id.tv_location_name);
        mTVAddress = findViewById(R.id.tv_location_address);
        // A missing extras bundle becomes an empty one, so show mode falls back to 0, 0 with null
        // texts.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        if (sends()) {
            mConvType = extras.getInt("conv_type");
            mConvId = extras.getInt("conv_id");
            mBtnSend = findViewById(R.id.btn_send_location);
            // Disabled until onLocationChanged delivers the first fix, so send never posts the
            // zero-initialised position.
            mBtnSend.setEnabled(false);
            mBtnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    send();
                }
            });
            startLocating();
        } else {
            place(extras.getDouble("latitude"), extras.getDouble("longitude"), extras.getString("name"), extras.getString("address"));
        }
    }

    @Override
    protected void serviceConnected() {
    }

    @Override
    protected void onDestroy() {
        // Set only in send mode; location updates stop when the screen is destroyed.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    private void place(double latitude, double longitude, String name, String address) {
        mLatitude = latitude;
        mLongitude = longitude;
        mName = name;
        mAddress = address;
        mTVName.setText(name);
        mTVAddress.setText(address);
        showPlace(latitude, longitude, name);
    }

    private void startLocating() {
        // This only warns the user; the providers are still queried below, and each update request
        // is guarded by isProviderEnabled.
        if (!AppCommonUtil.isLocServiceEnable(this)) {
            AppCommonUtil.showToast(this, R.string.locate_not_open);
        }
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            Location last = null;
            // The newer last-known fix wins by getTime: for example, a GPS fix at time 100 and a
            // network fix at time 250 gives the network fix. Each enabled provider gets updates
            // every 1000 ms with no minimum distance.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestLocationUpdates(provider, 1000, 0, this);
                }
            }
            if (last != null) {
                // Shows the cached fix at once and enables sending before any live update arrives.
                onLocationChanged(last);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            AppCommonUtil.showToast(this, R.string.need_location_permission);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // These defaults stay when no geocoder exists or it finds nothing: the "location" string
        // as the name and the raw coordinates to six decimals as the address, e.g. "31.230416,
        // 121.473701".
        String name = getString(R.string.location);
        String address = String.format(Locale.US, "%.6f, %.6f", lat, lon);
        // Any geocoder failure is swallowed and keeps the defaults above.
        try {
            if (Geocoder.isPresent()) {
                List<Address> found = new Geocoder(this).getFromLocation(lat, lon, 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    if (a.getFeatureName() != null) {
                        name = a.getFeatureName();
                    }
                    if (a.getAddressLine(0) != null) {
                        address = a.getAddressLine(0);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Converted inside China only, so a position abroad is sent unchanged, while the default
        // address text still shows the raw fix.
        double[] bd = GPSUtil.pointInChina(lat, lon) ? GPSUtil.gps84_To_bd09(lat, lon) : new double[]{lat, lon};
        place(bd[0], bd[1], name, address);
        // mBtnSend exists only in send mode, which is the only mode that registers this listener.
        mBtnSend.setEnabled(true);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void send() {
        // Without a connected service nothing is sent and the screen stays open.
        if (mService == null || mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
            AppCommonUtil.showToast(this, R.string.please_connect_server_app);
            return;
        }
        // Longitude comes first, then latitude, name and address, joined by "----".
        String content = mLongitude + "----" + mLatitude + "----" + mName + "----" + mAddress;
        mService.sendLocationMessage(mConvType, mConvId, content, snapshot());
        // The screen closes right after the hand-off to the service.
        finish();
    }

    /** A small JPEG of the map box for the chat row, or null before the box is laid out. */
    private byte[] snapshot() {
        // Before layout both sizes are 0, and the message then goes without a thumbnail.
        int w = mMapBox.getWidth(), h = mMapBox.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mMapBox.draw(new Canvas(bmp));
        if (w > THUMB_WIDTH) {
            // For example, a 1080x720 box becomes 240x160, since 720 * 240 / 1080 = 160; a box no
            // wider than 240 keeps its full size.
            bmp = Bitmap.createScaledBitmap(bmp, THUMB_WIDTH, h * THUMB_WIDTH / w, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80 of 100.
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
