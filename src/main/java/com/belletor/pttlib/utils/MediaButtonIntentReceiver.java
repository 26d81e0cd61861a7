/*
 * Turns headset media-button broadcasts into the library's own headset-key broadcasts, but only
 * while LibSettings has headset-key support on. Play/pause and hook keys act only on release. A
 * release more than a second after the previous one sends a toggle, and a quicker one sends
 * key-up. Next and previous keys send key-down on press and key-up on release. Each handled event
 * calls abortBroadcast so lower-priority receivers of an ordered broadcast don't also act on it.
 */
package com.belletor.pttlib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.belletor.pttlib.LibConstants;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
	/**
	 * Static so the timing carries across receiver instances; starting at 0 makes the first
	 * release in a process a toggle.
	 */
	private static long lastShortPressUpTime = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			return;
		}
		
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event == null) {
			return;
		}
		
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (LibSettings.getInstance(context).getSupportHeadsetKey()) {
				if (action == KeyEvent.ACTION_UP) {
					long currentTime = System.currentTimeMillis();
					
					// A second release within one second ends the talk; otherwise it toggles
					if (currentTime - lastShortPressUpTime > 1000) {
						Intent newIntent = new Intent();
						newIntent.setAction(LibConstants.ACTION_HEADSET_KEY_TOGGLE);
						context.sendBroadcast(newIntent);
					} else {
						Intent newIntent = new Intent();
						newIntent.setAction(LibConstants.ACTION_HEADSET_KEY_UP);
						context.sendBroadcast(newIntent);
					}
					
					lastShortPressUpTime = currentTime;

					abortBroadcast();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
			if (LibSettings.getInstance(context).getSupportHeadsetKey()) {
				if (action == KeyEvent.ACTION_DOWN) {
					Intent newIntent = new Intent();
					newIntent.setAction(LibConstants.ACTION_HEADSET_KEY_DOWN);
					context.sendBroadcast(newIntent);
					
					abortBroadcast();
				} else if (action == KeyEvent.ACTION_UP) {
					Intent newIntent = new Intent();
					newIntent.setAction(LibConstants.ACTION_HEADSET_KEY_UP);
					context.sendBroadcast(newIntent);
					
					abortBroadcast();
				}
			}
		}
	}
}
