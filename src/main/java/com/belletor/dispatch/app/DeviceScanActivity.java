/*
 * Lists Bluetooth LE hand microphones found by the service's scan and lets the user connect or
 * disconnect one. The service drives the screen through callbacks: onLeDeviceScanStarted toggles
 * the scan button, onLeDeviceFound adds devices, and onTargetHandmicStateChanged redraws the
 * status line from the stored address and the service's state. A scan starts as soon as the
 * service binds and is stopped on connect and when the screen closes.
 */
package com.belletor.dispatch.app;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dispatch.R;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.LibSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth LE hand microphones: scans through the service, lists what it finds, connects to the
 * tapped one (the service remembers it) or disconnects the connected one when it is tapped.
 */
public class DeviceScanActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private TextView mTVState;
    private Button mBtnScan;
    /**
     * Backing list of the adapter, one entry per address, in the order found.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<BluetoothDevice> mAdapter;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_device_scan;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLLSendPtt.setVisibility(View.GONE);
        mTVBarTitle.setText(R.string.accessory);
        mIVBarLeft.setImageResource(R.drawable.arrow_left);
        mIVBarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTVState = findViewById(R.id.tv_handmic_state);
        mBtnScan = findViewById(R.id.btn_scan);
        // Disabled until the service is bound, since its click calls the service.
        mBtnScan.setEnabled(false);
        mBtnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mService.startLeScan();
            }
        });
        mAdapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.listitem_device, mDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when there is one.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.listitem_device, parent, false);
                BluetoothDevice device = getItem(position);
                String name = null;
                // Reading the name can throw SecurityException when the Bluetooth permission is
                // not granted; the row then shows the unknown label.
                try {
                    name = device.getName();
                } catch (SecurityException e) {
                }
                ((TextView) row.findViewById(R.id.tv_device_name)).setText(name != null ? name : getString(R.string.unknown));
                ((TextView) row.findViewById(R.id.tv_device_address)).setText(device.getAddress());
                return row;
            }
        };
        ListView list = findViewById(R.id.lv_devices);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void serviceConnected() {
        mBtnScan.setEnabled(true);
        refreshState();
        // Scans at once; onLeDeviceScanStarted then disables the button while the scan runs.
        mService.startLeScan();
    }

    @Override
    protected void onDestroy() {
        // Only a bound service can be told to stop the scan.
        if (mService != null) {
            mService.stopLeScan();
        }
        super.onDestroy();
    }

    private void refreshState() {
        String address = LibSettings.getInstance(this).getHandmicAddress();
        InterpttService.HandmicState state = mService.getTargetHandmicState();
        // Connected and disconnected get their own labels and any other state shows unknown; the
        // stored address, if any, goes in front of the label.
        int text = state == InterpttService.HandmicState.HANDMIC_CONNECTED ? R.string.connected
                : state == InterpttService.HandmicState.HANDMIC_DISCONNECTED ? R.string.disconnected : R.string.unknown;
        mTVState.setText((address != null ? address + " " : "") + getString(text));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps before binding are ignored.
        if (mService == null) {
            return;
        }
        BluetoothDevice device = mDevices.get(position);
        // Tapping the stored microphone while it is not known to be disconnected disconnects it;
        // any other tap stops the scan and connects the tapped device.
        if (device.getAddress().equals(LibSettings.getInstance(this).getHandmicAddress())
                && mService.getTargetHandmicState() != InterpttService.HandmicState.HANDMIC_DISCONNECTED) {
            mService.disconnectHandmic();
        } else {
            mService.stopLeScan();
            mService.connectHandmic(device);
        }
    }

    @Override
    public void onLeDeviceScanStarted(boolean started) throws RemoteException {
        super.onLeDeviceScanStarted(started);
        // The button is usable only while no scan runs.
        mBtnScan.setEnabled(!started);
    }

    @Override
    public void onLeDeviceFound(BluetoothDevice device) throws RemoteException {
        // A device can be reported more than once; matching by address keeps one row for each.
        for (BluetoothDevice d : mDevices) {
            if (d.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        mDevices.add(device);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTargetHandmicStateChanged(BluetoothDevice device, InterpttService.HandmicState state) {
        super.onTargetHandmicStateChanged(device, state);
        // Redraws the status line with the service's new state.
        refreshState();
    }
}
