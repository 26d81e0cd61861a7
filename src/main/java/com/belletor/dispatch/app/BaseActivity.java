package com.belletor.dispatch.app;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belletor.dispatch.R;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.view.MeetingAlert;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.model.Department;
import com.belletor.pttlib.model.MyConversation;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttProtocolHandler;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.InterpttService.ConnState;
import com.belletor.pttlib.utils.ServerProto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base screen that hosts the shared title bar, LCD strip and PTT buttons, binds to InterpttService
 * and observes it. Subclasses only supply a content layout and a hook that runs once the service
 * is bound.
 */
public abstract class BaseActivity extends AppCompatActivity implements OnClickListener, BaseServiceObserver {
    // UI references.
    private TextView mTVTalkTargetName, mTVCurrentTalker, mTVHistoryTalker0, mTVHistoryTalker1, mTVHistoryTalker2, mTVHistoryTalker3, mTVConnect;
    private ImageView mIVHandmic, mIVTalker, mIVHoriVolume, mIVCastNotif;
    protected ImageView mIVBarLeft, mIVBarRight,
            mIVBarLeftInner, mIVBarRightInner;
    protected TextView mTVBarTitle;
    protected LinearLayout mLLTitle, mLLLcd, mLLSendPtt;
    private TextView mTVPttTimer;
    private ImageView mIVPttUrgent;
    private ImageView mIVPttCirc;

    protected ViewGroup activityView;
    protected InterpttService mService = null;

    protected Intent mServiceIntent = null;
    private Handler mHandler = new Handler();

    protected boolean mServiceBind = false;
    protected ServiceConnection mServiceConnection = null;

    /**
     * Every permission request in this class uses this code, so the result handler cannot tell
     * which request it is answering.
     */
    final protected static int SDK_PERMISSION_REQUEST = 127;
    private BroadcastReceiver closeReceiver;
    protected boolean forRegister = false;
    private AlertDialog mConfcallDialog;

    protected abstract int getContentViewId();

    protected abstract void serviceConnected();

    private void initServiceConnection() {
        mServiceConnection = new ServiceConnection() {
            // Order matters: mService is set and this observer registered before the subclass hook
            // runs. After that every LCD widget is redrawn from the service's current state,
            // because events from before the binding were never seen here.
            public void onServiceConnected(ComponentName className, IBinder service) {
                InterpttService.LocalBinder binder = (InterpttService.LocalBinder) service;
                mService = binder.getService();
                mService.registerObserver(BaseActivity.this);
                serviceConnected();
                refreshLcdChannel();
                refreshHandmicIcon();
                refreshMicState(mService.getMicState());
                refreshCastingNotif();
                showConnection();
            }

            // Nulling both fields makes onDestroy and bye skip their unregister and unbind steps.
            // The activity then stops the service and closes itself.
            public void onServiceDisconnected(ComponentName className) {
                mService = null;
                mServiceConnection = null;
                stopService(mServiceIntent);
                finish();
            }
        };
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.gray_13));

        setContentView(R.layout.activity_base);
        mIVBarLeft = this.findViewById(R.id.iv_bar_left);
        mIVBarRight = this.findViewById(R.id.iv_bar_right);
        mIVBarLeftInner = this.findViewById(R.id.iv_bar_left_inner);
        mIVBarRightInner = this.findViewById(R.id.iv_bar_right_innner);
        mTVBarTitle = this.findViewById(R.id.tv_bar_title);
        mLLTitle = this.findViewById(R.id.ll_title);
        mLLLcd = this.findViewById(R.id.ll_lcd);
        mLLSendPtt = this.findViewById(R.id.ll_send_ptt);
        mIVHandmic = this.findViewById(R.id.iv_handmic);
        mIVHandmic.setOnClickListener(this);
        mTVTalkTargetName = this.findViewById(R.id.tv_shout_target);
        mTVCurrentTalker = this.findViewById(R.id.tv_current_voice_talker);
        mIVTalker = this.findViewById(R.id.iv_talker_lcd);
        mTVHistoryTalker0 = this.findViewById(R.id.tv_history_talker0);
        mTVHistoryTalker1 = this.findViewById(R.id.tv_history_talker1);
        mTVHistoryTalker2 = this.findViewById(R.id.tv_history_talker2);
        mTVHistoryTalker3 = this.findViewById(R.id.tv_history_talker3);
        mIVHoriVolume = this.findViewById(R.id.iv_volume);
        mIVCastNotif = this.findViewById(R.id.iv_cast_lcd);

        // 连接失败
        mTVConnect = findViewById(R.id.tv_connection_lost);
        mTVConnect.setOnClickListener(this);
        activityView = findViewById(R.id.fl_act_content);
        // The subclass layout is placed inside fl_act_content, below the shared bar and LCD views
        // found above.
        View contentView = View.inflate(this, getContentViewId(), null);
        activityView.addView(contentView);

        mServiceIntent = new Intent(this, InterpttService.class);

        // The class-name string must match InterpttService's real name, or the service is started
        // again on every screen.
        if (!AppCommonUtil.isServiceRunning(this, LibConstants.INTERPTT_SERVICE)) {
            startService(mServiceIntent);
        }
        // Must run before bindService, which receives mServiceConnection. Called later,
        // bindService would get null.
        initServiceConnection();

        // Flags are 0, not BIND_AUTO_CREATE, so this binding never creates the service. It relies
        // on the startService call above having been made first, and onServiceConnected fires only
        // once the service is running.
        mServiceBind = bindService(mServiceIntent, mServiceConnection, 0);
        mTVPttTimer = this.findViewById(R.id.tv_ptt_timer);
        mIVPttUrgent = this.findViewById(R.id.iv_ptt_urgent);
        mIVPttUrgent.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Until the service is bound the touch is not consumed, so no press is sent. The
                // rest of that gesture does not come back to this view.
                if (mService == null) {
                    return false;
                }
                // The urgent button needs RECORD_AUDIO and then WRITE_EXTERNAL_STORAGE, asked for
                // one at a time. A DOWN that only raises a permission request sends no press, yet
                // its UP still reaches userPressUp.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            List<String> permissions = new ArrayList<>();
                            permissions.add(Manifest.permission.RECORD_AUDIO);
                            requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
                        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            List<String> permissions = new ArrayList<>();
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
                        } else {
                            mService.userPressDown(InterpttService.PRESS_TYPE.PRESS_Urgent);
                        }
                    } else {
                        mService.userPressDown(InterpttService.PRESS_TYPE.PRESS_Urgent);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mService.userPressUp();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mService.userPressUp();
                }
                // Consuming the DOWN is what makes UP and CANCEL arrive here, so every press can
                // be released.
                return true;
            }
        });
        mIVPttCirc = this.findViewById(R.id.iv_ptt_circle);
        FrameLayout flPttCirc = this.findViewById(R.id.fl_ptt);
        // The ordinary PTT area only needs RECORD_AUDIO and presses with type PRESS_Reserved, the
        // same type the hardware PTT key uses.
        flPttCirc.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mService == null) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            List<String> permissions = new ArrayList<>();
                            permissions.add(Manifest.permission.RECORD_AUDIO);
                            requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
                        } else {
                            mService.userPressDown(InterpttService.PRESS_TYPE.PRESS_Reserved);
                        }
                    } else {
                        mService.userPressDown(InterpttService.PRESS_TYPE.PRESS_Reserved);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mService.userPressUp();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mService.userPressUp();
                }
                return true;
            }
        });
        getPermissions();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LibConstants.CONFCALL_HANDLED);

        // Handles the outcome of a conference invitation taken elsewhere. The in-activity dialog
        // is dismissed whether or not the call was accepted. Missing extras are treated as a
        // refusal.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(LibConstants.CONFCALL_HANDLED)) {
                        if (intent.getExtras() != null) {
                            boolean accept = intent.getExtras().getBoolean("accept");
                            if (accept) {
                                String roomName = intent.getExtras().getString("room_name");
                                boolean withVideo = intent.getExtras().getBoolean("with_video");
                                enterConfcall(roomName, withVideo);
                            }
                        }
                        if (mConfcallDialog != null) {
                            mConfcallDialog.dismiss();
                        }
                    }
                }
            }
        };
        registerReceiver(closeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Nulled after unregistering so a second pass cannot unregister the same receiver twice.
        if (closeReceiver != null) {
            this.unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        if (mService != null) {
            mService.unregisterObserver(this);
        }
        // Unbound also when the service has not connected yet.
        if (mServiceConnection != null) {
            if (mServiceBind) {
                unbindService(mServiceConnection);
            }
            // Cleared here so that a later bye or onDestroy does not unbind again.
            mServiceConnection = null;
        }
        mService = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always gets default handling, even if it is configured as the PTT key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (mService == null) {
            return false;
        }
        int ptt = mService.getPttKeycode();
        // A PTT keycode of 0 (KeyEvent.KEYCODE_UNKNOWN) means no hardware PTT key is set, so every
        // key goes to default handling.
        if (ptt == KeyEvent.KEYCODE_UNKNOWN) {
            return super.onKeyDown(keyCode, event);
        }

        if (ptt != keyCode) {
            return super.onKeyDown(keyCode, event);
        }
        // Android repeats key-down while a key is held, so each repeat reaches userPressDown.
        // Returning true keeps the key from the rest of the UI.
        mService.userPressDown(InterpttService.PRESS_TYPE.PRESS_Reserved);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mService == null) {
            return super.onKeyUp(keyCode, event);
        }
        int ptt = mService.getPttKeycode();
        if (ptt == KeyEvent.KEYCODE_UNKNOWN) {
            return super.onKeyUp(keyCode, event);
        }
        if (ptt != keyCode) {
            return super.onKeyUp(keyCode, event);
        }
        // Releases the talk press. True is returned whatever super does with the event.
        mService.userPressUp();
        super.onKeyUp(keyCode, event);
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_handmic:
                handMicActivity();
                break;
            case R.id.tv_connection_lost:
                help();
                break;
        }
    }

    protected void handMicActivity() {
        // DeviceScanActivity scans for Bluetooth LE hand mics, which needs API 18 (JELLY_BEAN_MR2)
        // or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startActivity(new Intent(this, DeviceScanActivity.class));
        } else {
            AppCommonUtil.showToast(this, R.string.higher_version_required_for_bluetooth);
        }
    }

    /**
     * 刷新LCD屏幕上的蓝牙耳麦图标
     */
    private void refreshHandmicIcon() {
        if (mService == null) {
            return;
        }
        // Only CONNECTED clears a running animation. CONNECTING shows the same icon but leaves any
        // animation in place. Other states leave the icon as it was.
        InterpttService.HandmicState state = mService.getTargetHandmicState();
        switch (state) {
            case HANDMIC_CONNECTED:
                mIVHandmic.setImageResource(R.drawable.ic_ptt_ready);
                mIVHandmic.clearAnimation();
                break;
            case HANDMIC_CONNECTING:
                mIVHandmic.setImageResource(R.drawable.ic_ptt_ready);
                break;
            case HANDMIC_DISCONNECTED:
                mIVHandmic.setImageResource(R.drawable.ic_ptt_noready);
                break;
            default:
                break;
        }
    }

    private void refreshMicState(InterpttService.MicState state) {
        // The buttons count as ready only when the service is connected and a talk target is set
        // (type not -1, id above 0). Otherwise both show the not-ready icon whatever the mic
        // state. This also makes the method safe to call before binding.
        boolean ready = mService != null && mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED && mService.getMicTargetType() != -1 && mService.getMicTargetId() > 0;
        if (!ready) {
            mIVPttUrgent.setImageResource(R.drawable.ic_ptt_noready);
            mIVPttCirc.setImageResource(R.drawable.ic_ptt_noready);
            return;
        }
        InterpttService.PRESS_TYPE pressType = mService.getPressType();
        // MIC_READY resets both buttons. The busy states change only the button matching the
        // current press type. The urgent button shows the applying icon even while SCO is opening.
        switch (state) {
            case MIC_READY:
                mIVPttUrgent.setImageResource(R.drawable.ic_ptt_ready);
                mIVPttCirc.setImageResource(R.drawable.ic_ptt_ready);
                break;
            case MIC_APPLYING:
                if (pressType == InterpttService.PRESS_TYPE.PRESS_Urgent) {
                    mIVPttUrgent.setImageResource(R.drawable.ic_ptt_applying);
                } else {
                    mIVPttCirc.setImageResource(R.drawable.ic_ptt_applying);
                }
                break;
            case MIC_OPENING_SCO:
                if (pressType == InterpttService.PRESS_TYPE.PRESS_Urgent) {
                    mIVPttUrgent.setImageResource(R.drawable.ic_ptt_applying);
                } else {
                    mIVPttCirc.setImageResource(R.drawable.ic_ptt_opening_sco);
                }
                break;
            case MIC_TALKING:
                if (pressType == InterpttService.PRESS_TYPE.PRESS_Urgent) {
                    mIVPttUrgent.setImageResource(R.drawable.ic_ptt_talking);
                } else {
                    mIVPttCirc.setImageResource(R.drawable.ic_ptt_talking);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示连接状态
     */
    private void showConnection() {
        // Subclasses set forRegister to leave the connection banner untouched.
        if (forRegister) {
            return;
        }
        // Precondition: mService is non-null. The callers check it first.
        ConnState connState = mService.getConnectionState();
        if (connState == ConnState.CONNECTION_STATE_CONNECTED) {
            mTVConnect.setVisibility(View.GONE);
        } else if (connState == ConnState.CONNECTION_STATE_CONNECTING || connState == ConnState.CONNECTION_STATE_SYNCHRONIZING) {
            mTVConnect.setText(getString(R.string.syncing));
            mTVConnect.setVisibility(View.VISIBLE);
        } else {
            // Being kicked gets its own message. Every other disconnect reason shows the retry
            // text.
            if (mService.getDisconnectReason() == InterpttProtocolHandler.DisconnectReason.Kick) {
                mTVConnect.setText(getString(R.string.be_kicked));
            } else {
                mTVConnect.setText(R.string.net_fail_retry);
            }
            mTVConnect.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConnectFailed() {

    }

    protected void help() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.app_help, null);
        TextView tvHelp = view.findViewById(R.id.tv_help0);
        dlgBuilder.setTitle(R.string.help);
        dlgBuilder.setView(view);
        dlgBuilder.setPositiveButton(R.string.ok, null);
        dlgBuilder.show();
    }

    /**
     * 退出程序
     */
    protected void bye() {
        if (mService != null) {
            mService.appWantQuit();
        }
        if (mServiceConnection != null) {
            if (mServiceBind) {
                unbindService(mServiceConnection);
            }
            mServiceConnection = null;
        }
        stopService(mServiceIntent);
        finish();
    }

    @Override
    public void onCreateEntResult(boolean succ, int entId, String access_key, int reason) {

    }

    @Override
    public void onSynced() {

    }

    @Override
    public void onUserAdded(User user) {

    }

    @Override
    public void onUserRemoved(int userId) {

    }

    @Override
    public void onUserUpdated(User user) {

    }

    @Override
    public void onCurrentUserUpdated() throws RemoteException {

    }

    @Override
    public void onGroupAdded(int groupId) {

    }

    @Override
    public void onGroupRemoved(int grpId) {

    }

    @Override
    public void onGroupUpdated(int grpId) {

    }

    @Override
    public void onDepAdded(Department dep) throws RemoteException {

    }

    @Override
    public void onDepRemoved(int depRemoved) throws RemoteException {

    }

    @Override
    public void onDepUpdated() throws RemoteException {

    }

    @Override
    public void onPermissionDenied(String permission, int user_data) {

    }

    /**
     * Returns true when nothing has to be asked for, including before API 23. It returns false
     * when a system request was raised; the answer arrives in onRequestPermissionsResult.
     */
    protected boolean getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            addPermission(permissions, Manifest.permission.RECORD_AUDIO);
            addPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE);
            addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // 定位权限
            addPermission(permissions, Manifest.permission.ACCESS_FINE_LOCATION);
            addPermission(permissions, Manifest.permission.ACCESS_COARSE_LOCATION);
            // 照相权限
            addPermission(permissions, Manifest.permission.CAMERA);

            // All missing permissions go in one request, so the user sees a single sequence of
            // prompts.
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
                return false;
            }
        }
        return true;
    }

    private void addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SDK_PERMISSION_REQUEST) {
            // Every permission is first assumed granted. Only those in this result can trigger a
            // warning. For example, if only CAMERA was asked for and denied, only the camera toast
            // shows.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }
            if (perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                AppCommonUtil.showToast(this, R.string.need_mic_permission);
            }
            if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AppCommonUtil.showToast(this, R.string.need_storage_permission);
            }
            if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AppCommonUtil.showToast(this, R.string.need_storage_permission);
            }
            if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AppCommonUtil.showToast(this, R.string.need_corse_location_permission);
            }
            if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AppCommonUtil.showToast(this, R.string.need_location_permission);
            }
            if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AppCommonUtil.showToast(this, R.string.need_cam_permission);
            }
        }

    }

    /**
     * View changes in this callback are posted to mHandler, which is bound to the looper of the
     * thread that created the activity.
     */
    @Override
    public void onConnectionStateChanged(ConnState state) {
        switch (state) {
            case CONNECTION_STATE_CONNECTED:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTVConnect.setVisibility(View.GONE);
                    }
                });
                break;
            case CONNECTION_STATE_DISCONNECTED:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A volume of 0 resets the meter so it does not freeze at the last level
                        // after a disconnect.
                        refreshVolumeWave((short) 0);
                    }
                });
                break;
            default:
                break;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mService != null) {
                    refreshMicState(mService.getMicState());
                    showConnection();
                    refreshLcdChannel();
                }
            }
        });
        // Any change in connection state releases a press that may be in progress.
        if (mService != null) {
            mService.userPressUp();
        }
        // The casting indicator is hidden whenever the link is not fully connected.
        if (state != ConnState.CONNECTION_STATE_CONNECTED) {
            mIVCastNotif.clearAnimation();
            mIVCastNotif.setVisibility(View.INVISIBLE);
        }
    }

    private void enterConfcall(String room, boolean video) {

    }

    @Override
    public void onLocationToggleChanged(boolean on) {
        // Turning location on warns if the system location service is off, then asks again for any
        // runtime permissions still missing.
        if (on) {
            if (!AppCommonUtil.isLocServiceEnable(this)) {
                AppCommonUtil.showToast(this, R.string.locate_not_open);
            }
            getPermissions();
        }
    }

    @Override
    public void onVoiceToggleChanged(boolean on) {

    }

    @Override
    public void onStopBroadcast() {

    }

    @Override
    public void onTalkingChanged(ServerProto.UserTalking talking) {
        refreshLcdChannel();
    }

    @Override
    public void onNewVolumeData(short data) {
        refreshVolumeWave(data);
    }

    @Override
    public void onMicStateChanged(InterpttService.MicState state) {
        refreshMicState(state);
    }

    @Override
    public void onHeadsetStateChanged(InterpttService.HeadsetState state) {
        refreshHandmicIcon();
    }

    @Override
    public void onScoStateChanged(int state) {
        refreshHandmicIcon();
    }

    @Override
    public void onPlaybackChanged(int convType, int convId, int pos, boolean playing) {

    }

    /**
     * Shows elapsed talk time as mm:ss, e.g. 125 -> "02:05". Minutes are not capped: 3725 ->
     * "62:05".
     */
    @Override
    public void onTalkingTimerTick(int seconds) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%02d", seconds / 60));
        sb.append(":");
        sb.append(String.format("%02d", seconds % 60));
        mTVPttTimer.setText(sb.toString());
    }

    @Override
    public void onTalkingTimerCanceled() {
        mTVPttTimer.setText("");
    }

    @Override
    public void onShowToast(String msg) {
        AppCommonUtil.showToast(BaseActivity.this, msg);
    }

    @Override
    public void onTalktoChanged() {
        refreshMicState(mService.getMicState());
        mTVTalkTargetName.setText(mService.getMicTargetName());
    }

    @Override
    public void onBlockVoiceChanged(final int convType, final int convId, boolean blockOrNot) {

    }

    @Override
    public void onConfCallReceived(final ServerProto.ConfCall cc) {
        // A null call is ignored. If this user placed the call, it is entered at once without a
        // prompt.
        if (cc == null) {
            return;
        }
        int selfId = mService.getCurrentUser().iId;
        if (cc.getCallerId() == selfId) {
            enterConfcall(cc.getRoomName(), cc.getNeedVideo());
        } else {
            String callerName = "";
            int callerId = cc.getCallerId();
            User caller = mService.getUser(callerId);
            // An unknown caller gives an empty name, so the message is just the invitation text.
            if (caller == null) {
                callerName = "";
            } else {
                callerName = caller.showName();
            }
            // Not cancelable: it closes only through its buttons or the confcall_handled
            // broadcast.
            mConfcallDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.notif)).setMessage(callerName + getString(R.string.inviting_you)).setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mService.acceptInvitation(true, cc.getRoomName(), cc.getNeedVideo());
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mService.acceptInvitation(false, null, false);
                }
            }).setOnKeyListener(null).setCancelable(false).show();
            Intent i = new Intent();
            i.setClass(this, MeetingAlert.class);
            i.putExtra("caller_name", callerName);
            i.putExtra("room_name", cc.getRoomName());
            i.putExtra("with_video", cc.getNeedVideo());
            // Starting an activity from the application context, which is not an activity,
            // requires FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
        }
    }

    @Override
    public void onTargetHandmicStateChanged(BluetoothDevice device, InterpttService.HandmicState state) {
        refreshHandmicIcon();
    }

    @Override
    public void onCastingChanged() {
        refreshCastingNotif();
    }

    @Override
    public void onLeDeviceScanStarted(boolean started) throws RemoteException {
        refreshHandmicIcon();
    }

    @Override
    public void onLeDeviceFound(BluetoothDevice device) throws RemoteException {

    }

    /**
     * A history slot changes only when the service returns a non-null name. A null keeps the
     * slot's previous text.
     */
    private void refreshLcdChannel() {
        if (mService == null) {
            return;
        }
        mTVTalkTargetName.setText(mService.getMicTargetName());
        String talker0 = mService.getHistoryTalker0();
        if (talker0 != null) {
            mTVHistoryTalker0.setText(talker0);
        }
        String talker1 = mService.getHistoryTalker1();
        if (talker1 != null) {
            mTVHistoryTalker1.setText(talker1);
        }
        String talker2 = mService.getHistoryTalker2();
        if (talker2 != null) {
            mTVHistoryTalker2.setText(talker2);
        }
        String talker3 = mService.getHistoryTalker3();
        if (talker3 != null) {
            mTVHistoryTalker3.setText(talker3);
        }
        refreshCurrentVoiceTalker();
    }

    /**
     * The cast icon shows if any conversation has at least one casting. A null list leaves the
     * icon as it is. The animation is restarted on every call while the icon is visible.
     */
    private void refreshCastingNotif() {
        if (mService == null) {
            return;
        }
        List<MyConversation> list = mService.getShowConversations();
        if (list == null) {
            return;
        }
        boolean castVisible = false;
        for (MyConversation mc : list) {
            if (mc.castings.size() > 0) {
                castVisible = true;
                break;
            }
        }

        if (castVisible) {
            mIVCastNotif.setVisibility(View.VISIBLE);
            mIVCastNotif.startAnimation(AppCommonUtil.createTalkingAnimation());
        } else {
            mIVCastNotif.clearAnimation();
            mIVCastNotif.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Blanks and hides the talker views first, so a missing service or a null talker leaves them
     * empty.
     */
    private void refreshCurrentVoiceTalker() {
        mTVCurrentTalker.setText("");
        mTVCurrentTalker.setVisibility(View.INVISIBLE);
        mIVTalker.setVisibility(View.INVISIBLE);
        if (mService == null) {
            return;
        }
        String currentVoiceTalker = mService.getCurrentVoiceTalker();
        if (currentVoiceTalker != null) {
            mTVCurrentTalker.setText(currentVoiceTalker);
            mTVCurrentTalker.setVisibility(View.VISIBLE);
            mIVTalker.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Integer division maps a non-negative sample to levels 0..31, e.g. 5000 / 1024 = 4 and 32767
     * / 1024 = 31.
     */
    private void refreshVolumeWave(short v) {
        int level = v / 1024;
        mIVHoriVolume.setImageLevel(level);
    }

    @Override
    public void onUnreadMsgChanged() throws RemoteException {

    }

    @Override
    public void onMessageReceived(ChatMessageBean chatMsg) throws RemoteException {

    }

    @Override
    public void onMessageUpdated(final int result) throws RemoteException {

    }

    @Override
    public void onMessageUpdated(String mes) throws RemoteException {

    }

    @Override
    public void onEntInfoChanged() {

    }

    @Override
    public void onRejected(ServerProto.Reject.RejectType rejectType) throws RemoteException {

    }
}
