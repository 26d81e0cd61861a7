package com.belletor.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belletor.dispatch.app.LoginActivity;
import com.belletor.dispatch.utils.AppSettings;

/**
 * After the phone has started, opens the app when auto launch is on (Settings); its auto-login then takes over.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && AppSettings.getInstance(context).getAutoLaunch()) {
            context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
