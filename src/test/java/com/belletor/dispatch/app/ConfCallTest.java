/*
 * Logs Admin and Bob in, binds Bob's service for the screens, allows overlays, records every
 * CONFCALL_HANDLED broadcast and sets up MainActivity. Admin then invites Bob to ROOM with video,
 * and setup waits for Bob's observer. One test accepts from the MeetingAlert screen and checks the
 * answer broadcast, that both dialog and alert close, and that no invitation stays pending. The
 * other opens MainActivity from the foreground notification, denies in the dialog and checks that
 * the notification no longer flags an incoming call.
 */
package com.belletor.dispatch.app;

import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.login;
import static com.belletor.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.belletor.dispatch.R;
import com.belletor.dispatch.view.MeetingAlert;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.service.InterpttService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A conference invitation from Admin reaches Bob's screens; Bob answers in the dialog or the full-screen alert.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfCallTest {
	/**
	 * Room name sent in the invitation; the alert intent and the answer must carry it unchanged.
	 */
	private static final String ROOM = "127.0.0.1/abcdefghijklmnop";
	private final List<Object[]> bobCalls = new CopyOnWriteArrayList<>();
	/**
	 * Each CONFCALL_HANDLED broadcast received, one per answer; the tests wait for exactly one.
	 */
	private final List<Intent> handled = new CopyOnWriteArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private InterpttService admin;
	private InterpttService bob;

	@Before
	public void setUp() throws Exception {
		admin = login("10000", "admin123");
		bob = login("10002", "bob12345", bobCalls);
		bindForScreens(bob);
		ShadowSettings.setCanDrawOverlays(true);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handled.add(intent);
			}
		}, new IntentFilter(LibConstants.CONFCALL_HANDLED), Context.RECEIVER_EXPORTED);
		// MainActivity is running when the invitation arrives, and the tests expect its invitation
		// dialog to be showing.
		Robolectric.buildActivity(MainActivity.class).setup();
		// The callee list is written as "10002,"; the true flag comes back as with_video in the
		// answer.
		admin.confCall("10002,", ROOM, true);
		await(bobCalls, "onConfCallReceived", 0);
	}

	private AlertDialog inviteDialog() {
		// Takes the latest alert dialog and checks that it shows the caller's display name
		// followed by the inviting_you text.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		String caller = bob.getUser(10000).showName();
		assertEquals(caller + app.getString(R.string.inviting_you), shadowOf(d).getMessage().toString());
		return d;
	}

	@Test
	public void acceptInAlertClosesBoth() throws Exception {
		AlertDialog d = inviteDialog();
		// The invitation also started MeetingAlert through the application; the test builds the
		// activity from that intent.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(MeetingAlert.class.getName(), i.getComponent().getClassName());
		assertEquals(ROOM, i.getStringExtra("room_name"));
		MeetingAlert alert = Robolectric.buildActivity(MeetingAlert.class, i).setup().get();
		String message = ((TextView) alert.findViewById(R.id.tv_alert_message)).getText().toString();
		// The alert message has to begin with the caller's name on its own line.
		assertTrue(message, message.startsWith(bob.getUser(10000).showName() + "\n"));
		alert.findViewById(R.id.iv_accept_call).performClick();
		// Accepting must send one answer broadcast, finish the alert and dismiss the dialog that
		// MainActivity showed.
		until("answered", () -> handled.size() == 1 && alert.isFinishing() && !d.isShowing());
		Intent answer = handled.get(0);
		// Default false, so the extra must be present and true.
		assertTrue(answer.getBooleanExtra("accept", false));
		assertEquals(ROOM, answer.getStringExtra("room_name"));
		assertTrue(answer.getBooleanExtra("with_video", false));
		// Answering clears the service's pending invitation.
		assertNull(bob.getPendingConfcall());
		// Opened without an invitation's extras, the alert sets nothing up and closes cleanly.
		Robolectric.buildActivity(MeetingAlert.class).setup().destroy();
	}

	@Test
	public void notificationOpensMainAndDenyCloses() throws Exception {
		// Unwraps the foreground notification's content intent into the intent it would start.
		Intent open = shadowOf(shadowOf(bob).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("incoming_confcall", false));
		assertEquals(ROOM, bob.getPendingConfcall().getRoomName());
		// Starting MainActivity from that intent must show the invitation dialog.
		Robolectric.buildActivity(MainActivity.class, open).setup();
		AlertDialog d = inviteDialog();
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until("denied", () -> handled.size() == 1 && !d.isShowing());
		// Default true, so only an explicit false passes: a missing extra fails.
		assertFalse(handled.get(0).getBooleanExtra("accept", true));
		Intent after = shadowOf(shadowOf(bob).getLastForegroundNotification().contentIntent).getSavedIntent();
		// The same default means the extra must still be present, now false.
		assertFalse(after.getBooleanExtra("incoming_confcall", true));
	}
}
