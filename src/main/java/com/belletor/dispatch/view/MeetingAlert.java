/*
 * Shows a full-screen invitation to a conference call after waking the device and showing over the
 * lock screen. onCreate reads the caller, room and video flag from the launching intent, binds to
 * InterpttService and listens for the CONFCALL_HANDLED broadcast. The message and the accept/deny
 * buttons are set up only when the service connection delivers the binder. Either button passes
 * the decision to the service, and the broadcast closes the screen. onDestroy removes the window
 * flags, receiver and binding that were set up earlier.
 */
package com.belletor.dispatch.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dispatch.MainApp;
import com.belletor.dispatch.R;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.service.InterpttService;

public class MeetingAlert extends Activity {

    private String callerName;
    private String roomName;
    private TextView mTVMessage;
    private boolean withVideo = false;
    private ImageView mIVAccept;
    private ImageView mIVDeny;
    private InterpttService mService;
    private ServiceConnection mServiceConnection = null;
    private boolean mServiceBind = false;
    /**
     * Finishes the activity when a CONFCALL_HANDLED broadcast arrives, so the alert closes once
     * the invitation is dealt with; other actions and null actions are ignored.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action!=null) {
                if (action.equals ( LibConstants.CONFCALL_HANDLED )) {
                    finish ();
                }
            }
        }
    };
    private void initServiceConnection() {
        mServiceConnection = new ServiceConnection () {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                InterpttService.LocalBinder binder = (InterpttService.LocalBinder) service;
                mService = binder.getService ();
                // Views are looked up here rather than in onCreate, so until the service connects
                // the layout shows no message and the buttons have no listeners.
                mTVMessage = findViewById(R.id.tv_alert_message);
                // The message is the caller name on its own line, then the invitation text, then
                // the video or audio conference wording chosen by withVideo.
                String message_text = callerName+"\n";
                message_text += getString(R.string.inviting_you);
                if(withVideo) message_text += getString(R.string.video_conf);
                else message_text += getString(R.string.audio_conf);
                mTVMessage.setText(message_text);
                mIVAccept = findViewById(R.id.iv_accept_call);
                mIVAccept.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick(View v) {
                        // Accepts by passing true with the room and video flag from the intent
                        // extras; the deny button below makes the same call with false.
                        mService.acceptInvitation ( true, roomName, withVideo );
                    }
                });
                mIVDeny = findViewById(R.id.iv_deny_call);
                mIVDeny.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick(View v) {
                        mService.acceptInvitation ( false, roomName, withVideo );
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the connection here also stops onDestroy from calling unbindService
                // after the service has gone.
                mService = null;
                mServiceConnection = null;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wakeUpAndUnlock ();

        // Without extras no layout, binding or receiver is set up, which is why onDestroy
        // unregisters under the same condition.
        if (getIntent () != null) {
            if(getIntent ().getExtras () != null) {
                callerName = getIntent ().getExtras ().getString ( "caller_name" );
                roomName = getIntent ().getExtras ().getString ( "room_name" );
                withVideo = getIntent ().getExtras ().getBoolean ( "with_video" );
                setContentView ( R.layout.meeting_alert );
                Intent svcIntent = new Intent(this, InterpttService.class);
                initServiceConnection ();
                // Flags of 0 omit BIND_AUTO_CREATE, so this does not start the service, and
                // onServiceConnected fires only while the service is running. The returned flag
                // decides whether onDestroy unbinds.
                mServiceBind = this.bindService ( svcIntent, mServiceConnection, 0 );
                IntentFilter filter = new IntentFilter ();
                filter.addAction ( LibConstants.CONFCALL_HANDLED );
                MeetingAlert.this.registerReceiver ( closeReceiver, filter );
            }
        }
    }

    @Override
    protected void onDestroy() {

        getWindow ().clearFlags ( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );

        // The receiver was registered only when the intent carried extras (onCreate).
        if (closeReceiver != null && getIntent () != null && getIntent ().getExtras () != null) {
            this.unregisterReceiver ( closeReceiver );
            closeReceiver = null;
        }
        if(mService != null) {
            mService = null;
        }
        if(mServiceConnection != null) {
            if(mServiceBind) {
                this.unbindService ( mServiceConnection );
            }
            mServiceConnection = null;
        }
        super.onDestroy ();
    }
    private void wakeUpAndUnlock() {
        // Keeps the screen on and lets the alert appear over the lock screen and dismiss it while
        // it is visible.
        this.getWindow ().addFlags ( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
        PowerManager pm = (PowerManager) MainApp.getContext ().getSystemService(Context.POWER_SERVICE);
        if(pm == null) return;
        boolean screenOn = pm.isScreenOn ();
        // When the screen is off, a wake lock with ACQUIRE_CAUSES_WAKEUP turns it on at acquire
        // time. The lock is released at once, and from then on the window flags set above keep the
        // screen on.
        if(!screenOn) {
            PowerManager.WakeLock wl =pm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, ":bright");
            wl.acquire(10000);
            wl.release();
        }
    }
}
