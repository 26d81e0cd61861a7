/*
 * Tests for MainActivity that use real InterpttService clients. By default each user() logs in to
 * the shared stub server; after ownServer(), it logs in to a private Server started from the stub
 * data file instead. Every service made is recorded, and tearDown disconnects them and stops the
 * private server. open() grants the permissions, binds the service for the screens, builds
 * MainActivity and idles the main looper. The helpers pick menu items, press dialog buttons and
 * read the latest dialog or toast, idling first so posted work has run. field() reads private
 * server state by reflection, so tests can check what the server recorded.
 */
package com.belletor.dispatch.app;

import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.login;
import static com.belletor.TestSupport.server;
import static com.belletor.TestSupport.service;
import static com.belletor.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.R;
import com.belletor.dispatch.chat.ChatActivity;
import com.belletor.dispatch.utils.AppSettings;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.stubserver.Server;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The main screen's jobs through the real MainActivity, service and replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Every service made by user(), disconnected in tearDown.
	 */
	private final List<InterpttService> services = new ArrayList<>();
	/**
	 * Null unless ownServer() ran; when set, user() logs in to this server instead of the shared
	 * one.
	 */
	private Server own;

	@After
	public void tearDown() {
		for(InterpttService s: services) {
			s.disconnect();
		}
		if(own != null) {
			own.stop();
		}
	}

	private InterpttService user(String id, String pwd, List<Object[]> calls) throws Exception {
		InterpttService s;
		if(own == null) {
			// On the shared server, login() is used.
			s = login(id, pwd, calls);
		} else {
			s = service(calls);
			s.login("127.0.0.1:" + own.port(), "10001", id, pwd);
			await(calls, "onSynced", 0);
		}
		services.add(s);
		return s;
	}

	private InterpttService user(String id, String pwd) throws Exception {
		return user(id, pwd, new CopyOnWriteArrayList<>());
	}

	private void ownServer() throws Exception {
		// server() runs first; then a second Server is started on port 0, any free port, from the
		// stub data file.
		server();
		own = Server.start(0, 0, Paths.get("stubs/server/data.properties"));
	}

	private MainActivity open(InterpttService s) {
		// All six permissions are granted before the screen is built, so it starts with them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		bindForScreens(s);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idles so the work the screen posts while starting has run before tests inspect it.
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the title bar menu and picks the item titled so. */
	private static AlertDialog menu(Activity a, int title) {
		a.findViewById(R.id.iv_bar_right).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// Every item whose title matches the string resource is clicked through the popup's
		// captured listener.
		for(int i = 0; i < p.getMenu().size(); i++) {
			MenuItem item = p.getMenu().getItem(i);
			if(item.getTitle().equals(a.getString(title))) {
				shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(item);
			}
		}
		idle();
		// Returns the latest alert dialog; for an item that opens an activity instead, this may be
		// an older dialog, and callers then ignore it.
		return latest();
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Returns the dialog the click opened, so calls can be nested, as in opening the avatar dialog
	 * and then choosing its album row.
	 */
	private static AlertDialog click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
		return latest();
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void type(AlertDialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int icon(View root, int id) {
		// The drawable is identified by the resource id it was created from, so it can be compared
		// with R.drawable constants.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String toast() {
		// Idles first, so a toast posted to the main looper has been shown.
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Adapter position of the row showing that name, -1 if none. */
	private static int row(ListView lv, String name) {
		// Starts after the header views, and builds each row fresh with a null convertView to read
		// its tv_conv_name.
		for(int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
			if(name.equals(text(lv.getAdapter().getView(i, null, lv), R.id.tv_conv_name))) {
				return i;
			}
		}
		return -1;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void conversationsShowOnlineStateLastMessageUnreadAndFilter() throws Exception {
		InterpttService alice = user("10001", "alice123");
		InterpttService bob = user("10002", "bob12345");
		MainActivity a = open(alice);
		assertEquals("Harbour Patrol", text(a.getWindow().getDecorView(), R.id.tv_bar_title));
		bob.sendTextMessage(0, 10001, "hi alice");
		ListView lv = a.findViewById(R.id.lv_message);
		// The row is built again on each poll, because the last-message text appears only after
		// Bob's message arrives.
		until("bob's message listed", () -> row(lv, "Bob") >= 0
				&& text(lv.getAdapter().getView(row(lv, "Bob"), null, lv), R.id.tv_msg_abstract).equals("hi alice"));
		View bobRow = lv.getAdapter().getView(row(lv, "Bob"), null, lv);
		// Bob is logged in and Dave is not, so the name colours must be white for Bob and gray_90
		// for Dave.
		assertEquals(a.getColor(R.color.white), ((TextView) bobRow.findViewById(R.id.tv_conv_name)).getCurrentTextColor());
		assertEquals(View.VISIBLE, bobRow.findViewById(R.id.tv_conv_msg_count).getVisibility());
		// The unread badge must show the count Alice's service keeps for her conversation with
		// Bob.
		assertEquals(String.valueOf(alice.getConversation(0, 10002).unreadMessageCount), text(bobRow, R.id.tv_conv_msg_count));
		View daveRow = lv.getAdapter().getView(row(lv, "Dave"), null, lv);
		assertEquals(a.getColor(R.color.gray_90), ((TextView) daveRow.findViewById(R.id.tv_conv_name)).getCurrentTextColor());
		// Alice and Bob are online out of Patrol's four members, hence "(2/4)".
		assertEquals("(2/4)", text(lv.getAdapter().getView(row(lv, "Patrol"), null, lv), R.id.tv_conv_user_count));

		((EditText) a.findViewById(R.id.et_filter)).setText("Patr");
		// The filter "Patr" leaves exactly one row after the headers, and it must be Patrol's.
		until("filtered", () -> lv.getAdapter().getCount() == lv.getHeaderViewsCount() + 1);
		assertEquals(lv.getHeaderViewsCount(), row(lv, "Patrol"));
	}

	@Test
	public void tapMakesTheTalkTargetAndTapAgainOpensTheChat() throws Exception {
		InterpttService alice = user("10001", "alice123");
		MainActivity a = open(alice);
		ListView lv = a.findViewById(R.id.lv_message);
		int pos = row(lv, "Patrol");
		// The first tap only makes Patrol the talk target: type 1, id 1001, its name in the shout
		// label and the talk-to background.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle();
		assertEquals(1, alice.getMicTargetType());
		assertEquals(1001, alice.getMicTargetId());
		assertEquals("Patrol", text(a.getWindow().getDecorView(), R.id.tv_shout_target));
		// The row is built again to see the new background.
		View row = lv.getAdapter().getView(pos, null, lv);
		assertEquals(a.getColor(R.color.conv_bg_talkto), ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());

		// Tapping the current talk target opens ChatActivity for conversation type 1, id 1001.
		lv.performItemClick(row, pos, pos);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(1, chat.getIntExtra("conv_type", -1));
		assertEquals(1001, chat.getIntExtra("conv_id", -1));
	}

	@Test
	public void muteAllVoiceAndUnmute() throws Exception {
		InterpttService alice = user("10001", "alice123");
		MainActivity a = open(alice);
		// The starting state is read from the service; each of the two taps flips it, so the test
		// ends where it began.
		boolean on = alice.getVoiceOn();
		for(int i = 0; i < 2; i++) {
			a.findViewById(R.id.iv_bar_left).performClick();
			on = !on;
			// The toast says all_unmute when voice turns on and all_mute when it turns off.
			assertEquals(a.getString(on ? R.string.all_unmute : R.string.all_mute), toast());
			assertEquals(on ? R.drawable.voice_on : R.drawable.voice_off, icon(a.getWindow().getDecorView(), R.id.iv_bar_left));
			assertEquals(on, alice.getVoiceOn());
		}
	}

	@Test
	public void startAndStopReportingLocation() throws Exception {
		InterpttService alice = user("10001", "alice123");
		MainActivity a = open(alice);
		// Same pattern as voice; here only the toast and the icon are checked, for each flip.
		boolean on = alice.getLocationOn();
		for(int i = 0; i < 2; i++) {
			a.findViewById(R.id.iv_bar_left_inner).performClick();
			on = !on;
			assertEquals(a.getString(on ? R.string.start_report_location : R.string.stop_report_location), toast());
			assertEquals(on ? R.drawable.location_on : R.drawable.location_off, icon(a.getWindow().getDecorView(), R.id.iv_bar_left_inner));
		}
	}

	@Test
	public void accountShowsOwnDataAndChangesNamePhoneEmail() throws Exception {
		// The name, phone and email changes go to the private server.
		ownServer();
		InterpttService carol = user("10003", "carol123");
		InterpttService bob = user("10002", "bob12345");
		MainActivity a = open(carol);
		AlertDialog d = menu(a, R.string.account);
		assertEquals(a.getString(R.string.myid, 10003), text(d.getWindow().getDecorView(), R.id.tv_my_id));
		assertEquals(a.getString(R.string.myrole, a.getString(R.string.ent_role_normal)), text(d.getWindow().getDecorView(), R.id.tv_my_role));
		TextView expiry = d.findViewById(R.id.tv_service_time);
		// The expiry line must end with the date from the stub data and be shown in dimgray.
		assertTrue(expiry.getText().toString().endsWith("2099-12-31"));
		assertEquals(a.getColor(R.color.dimgray), expiry.getCurrentTextColor());

		// The name, phone and email dialogs all use the et_change_name field.
		AlertDialog edit = click(d.getWindow().getDecorView(), R.id.tv_change_name);
		type(edit, R.id.et_change_name, "Caroline");
		ok(edit);
		// The new name is checked through Bob's service, so it must have passed through the
		// server.
		until("bob sees the new name", () -> "Caroline".equals(bob.getUser(10003).name));
		until("account shows it", () -> text(d.getWindow().getDecorView(), R.id.tv_change_name).equals(a.getString(R.string.myname, "Caroline")));
		edit = click(d.getWindow().getDecorView(), R.id.tv_my_phone);
		type(edit, R.id.et_change_name, "13911112222");
		ok(edit);
		edit = click(d.getWindow().getDecorView(), R.id.tv_my_email);
		type(edit, R.id.et_change_name, "carol@example.org");
		ok(edit);
		until("phone and email changed", () -> "13911112222".equals(bob.getUser(10003).phone)
				&& "carol@example.org".equals(bob.getUser(10003).email));
	}

	@Test
	public void passwordChangeChecksOldAndRepeatedPassword() throws Exception {
		ownServer();
		InterpttService carol = user("10003", "carol123");
		MainActivity a = open(carol);
		AppSettings.getInstance(a).setPassword("carol123");
		View account = menu(a, R.string.account).getWindow().getDecorView();
		// Three attempts: a wrong old password, then mismatched new ones, then a valid change.
		String[][] tries = {{"wrong123", "newpass1", "newpass1"}, {"carol123", "newpass1", "newpass2"}, {"carol123", "newpass1", "newpass1"}};
		// Only the first two attempts have an expected refusal toast; the third attempt's success
		// is polled after the loop.
		int[] toasts = {R.string.wrong_old_pwd, R.string.different_pwd};
		for(int i = 0; i < tries.length; i++) {
			AlertDialog d = click(account, R.id.tv_change_password);
			type(d, R.id.et_change_pwd0, tries[i][0]);
			type(d, R.id.et_change_pwd1, tries[i][1]);
			type(d, R.id.et_change_pwd2, tries[i][2]);
			ok(d);
			if(i < toasts.length) {
				assertEquals(a.getString(toasts[i]), toast());
			}
		}
		until("password changed", () -> a.getString(R.string.edit_user_ok).equals(toast()));
		// Both the app's and the library's settings must hold the new password.
		assertEquals("newpass1", AppSettings.getInstance(a).getPassword());
		assertEquals("newpass1", LibSettings.getInstance(a).getPassword());
		// Logging in again with the new password shows the server accepted the change.
		user("10003", "newpass1");
	}

	@Test
	public void avatarFromAPictureIsUploadedAndSeenByTheOtherUser() throws Exception {
		ownServer();
		InterpttService carol = user("10003", "carol123");
		InterpttService bob = user("10002", "bob12345");
		MainActivity a = open(carol);
		View account = menu(a, R.string.account).getWindow().getDecorView();
		// Opens the avatar dialog from the account dialog, then chooses its album row.
		click(click(account, R.id.civ_myavatar).getWindow().getDecorView(), R.id.tv_from_album);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns a picked image uri; the screen must then start the crop action.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A 120 by 120 red JPEG is written where the crop output is read, and the crop returns
		// RESULT_OK with no data.
		Bitmap picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		try(FileOutputStream out = new FileOutputStream(LibCommonUtil.getAppDir() + AppConstants.TEMP_AVATAR_CROP_IMAGE_NAME)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		// The upload is seen when Bob's service has a non-empty avatar file for Carol.
		until("bob has carol's avatar", () -> bob.getUserAvatarPath(10003) != null);
		assertTrue(new File(bob.getUserAvatarPath(10003)).length() > 0);
	}

	@Test
	public void avatarFromTheCameraGoesToTheCrop() throws Exception {
		// External storage is marked mounted before the camera option is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity a = open(user("10001", "alice123"));
		View account = menu(a, R.string.account).getWindow().getDecorView();
		click(click(account, R.id.civ_myavatar).getWindow().getDecorView(), R.id.tv_from_camera);
		Intent shot = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The capture output uri must use the app's FileProvider authority.
		assertEquals("com.belletor.dispatch.provider", ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
		// Writes the photo file the capture is expected to have saved; after the OK result the
		// screen must start a crop with a data uri.
		try(FileOutputStream out = new FileOutputStream(LibCommonUtil.getAppDir() + AppConstants.TEMP_AVATAR_IMAGE_NAME)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertNotNull(crop.getData());
	}

	@Test
	public void settingsTakeEffect() throws Exception {
		List<Object[]> calls = new CopyOnWriteArrayList<>();
		InterpttService alice = user("10001", "alice123", calls);
		// Sets a talk target before the screen opens, so the PTT key and broadcasts have something
		// to talk to.
		alice.talkto(1, 1001);
		MainActivity a = open(alice);
		View s = menu(a, R.string.settings).getWindow().getDecorView();
		// The checkbox shows the current keep-screen-on state, and one tap must flip the window's
		// FLAG_KEEP_SCREEN_ON.
		boolean screenOn = icon(s, R.id.iv_screen_on) == R.drawable.checkbox_on;
		click(s, R.id.ll_screen_on);
		assertEquals(!screenOn, (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		AlertDialog key = click(s, R.id.ll_ptt_key);
		// Pressing F1 while the key dialog is open chooses F1 as the PTT key.
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
		AlertDialog d = click(key.getWindow().getDecorView(), R.id.ll_set_ptt_broadcast);
		type(d, R.id.et_broadcast_down, "my.ptt.DOWN");
		type(d, R.id.et_broadcast_up, "my.ptt.UP");
		ok(d);
		ok(key);
		AlertDialog cleared = click(s, R.id.ll_ptt_key);
		// Confirming an empty keycode field must leave F1 in place.
		type(cleared, R.id.et_keycode, "");
		ok(cleared);
		assertEquals("a cleared field keeps the key", KeyEvent.KEYCODE_F1, alice.getPttKeycode());
		// The chosen key and the other app's broadcasts each talk, and their release ends the talk.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
		// The number passed to await chooses which onMicStateChanged record to wait for, and
		// element 1 of that record holds the mic state.
		assertEquals(InterpttService.MicState.MIC_TALKING, await(calls, "onMicStateChanged", 1)[1]);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1));
		assertEquals(InterpttService.MicState.MIC_READY, await(calls, "onMicStateChanged", 2)[1]);
		a.sendBroadcast(new Intent("my.ptt.DOWN"));
		idle();
		assertEquals(InterpttService.MicState.MIC_TALKING, await(calls, "onMicStateChanged", 4)[1]);
		a.sendBroadcast(new Intent("my.ptt.UP"));
		idle();
		assertEquals(InterpttService.MicState.MIC_READY, await(calls, "onMicStateChanged", 5)[1]);
	}

	@Test
	public void checkInWithAQrPictureIsRecordedByTheServer() throws Exception {
		InterpttService alice = user("10001", "alice123");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// A last known GPS fix is set on the location manager before the check-in starts.
		here.setLatitude(22.3);
		here.setLongitude(114.2);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Encodes "GATE-7" as a 200 by 200 QR matrix and copies it pixel by pixel into a bitmap.
		BitMatrix m = new QRCodeWriter().encode("GATE-7", BarcodeFormat.QR_CODE, 200, 200);
		Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for(int x = 0; x < 200; x++) {
			for(int y = 0; y < 200; y++) {
				qr.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		// The picture is placed in CaptureActivity.cameraPicture before the scan screen is built.
		CaptureActivity.cameraPicture = qr;
		MainActivity a = open(alice);
		menu(a, R.string.checkin);
		Intent scan = shadowOf(a).getNextStartedActivity();
		// The scan screen is built from the started intent, and its result code and data are
		// handed back to MainActivity.
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		shadowOf(a).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		idle();
		AlertDialog confirm = latest();
		// The confirmation message must start with the decoded text.
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("GATE-7"));
		ok(confirm);
		// Reads the locs map of the server's http field; it is read under the map's lock while
		// polling.
		Map<?, ?> locs = (Map<?, ?>) field(field(server(), "http"), "locs");
		until("check-in recorded", () -> {
			synchronized(locs) {
				List<?> mine = (List<?>) locs.get("10001:10001");
				try {
					// The newest entry in the list for "10001:10001" must carry GATE-7 as its
					// checkin value.
					return mine != null && "GATE-7".equals(field(mine.get(mine.size() - 1), "checkin"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
	}

	@Test
	public void unreadableQrPictureIsReported() throws Exception {
		MainActivity a = open(user("10001", "alice123"));
		// With no picture the scan yields nothing decodable, and the parse_qr_failed toast must
		// appear.
		CaptureActivity.cameraPicture = null;
		menu(a, R.string.checkin);
		Intent scan = shadowOf(a).getNextStartedActivity();
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		shadowOf(a).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals(a.getString(R.string.parse_qr_failed), toast());
	}

	@Test
	public void helpIsShownOnFirstUseAndFromTheMenu() throws Exception {
		MainActivity a = open(user("10001", "alice123"));
		// The first dialog shown in the run must be the help, and the Help menu item must show it
		// again.
		assertNotNull(ShadowDialog.getShownDialogs().get(0).findViewById(R.id.tv_help0));
		assertNotNull(menu(a, R.string.help).findViewById(R.id.tv_help0));
	}

	@Test
	public void feedbackFromAboutReachesTheServer() throws Exception {
		MainActivity a = open(user("10001", "alice123"));
		AlertDialog about = menu(a, R.string.about);
		assertFalse(text(about.getWindow().getDecorView(), R.id.tv_about_version).isEmpty());
		AlertDialog d = click(about.getWindow().getDecorView(), R.id.tv_about_feedback);
		// Confirming an empty feedback is refused with feedback_no_content.
		ok(d);
		assertEquals(a.getString(R.string.feedback_no_content), toast());
		d = click(about.getWindow().getDecorView(), R.id.tv_about_feedback);
		// nanoTime makes the text unique, so finding it in the server's list proves it came from
		// this run.
		String content = "PTT works " + System.nanoTime();
		type(d, R.id.et_feedback, content);
		type(d, R.id.et_feedback_contact, "alice@example.org");
		ok(d);
		assertEquals(a.getString(R.string.feedback_ok), toast());
		List<?> feedbacks = (List<?>) field(server(), "feedbacks");
		until("feedback recorded", () -> {
			synchronized(feedbacks) {
				return feedbacks.toString().contains(content);
			}
		});
	}

	@Test
	public void quitKeepsAutoLoginAndDisconnects() throws Exception {
		InterpttService alice = user("10001", "alice123");
		MainActivity a = open(alice);
		// Auto login is cleared first, so ticking the box in the quit dialog must set it to true
		// at once.
		AppSettings.getInstance(a).setAutoLogin(false);
		AlertDialog d = menu(a, R.string.quit);
		click(d.getWindow().getDecorView(), R.id.cb_auto_login);
		assertTrue(AppSettings.getInstance(a).getAutoLogin());
		ok(d);
		assertTrue(a.isFinishing());
		// Quitting finishes the screen, and the service must end disconnected with auto login
		// still on.
		until("disconnected", () -> alice.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED);
		assertTrue(AppSettings.getInstance(a).getAutoLogin());
	}

	@Test
	public void refusalsShowTheTextOfTheirType() throws Exception {
		ownServer();
		// Admin and Bob both log in to the private server; only Bob's screen is open.
		InterpttService admin = user("10000", "admin123");
		InterpttService bob = user("10002", "bob12345");
		open(bob);
		bob.changeEntName("Mine");
		// A refused rename must show the refusal's text as a toast.
		until("not a manager", () -> "Only a manager may do this".equals(toast()));
		// Once Bob sees the admin's forbid-p2p flag, his direct message to Carol must be refused
		// with its own text.
		admin.setForbidP2p(true);
		until("Bob sees the flag", () -> bob.getEntInfo().bForbidNormalP2p);
		bob.sendTextMessage(0, 10003, "hi");
		until("messages forbidden", () -> "No permission to send messages here".equals(toast()));
	}

	@Test
	public void autoLaunchOpensTheAppAfterBoot() throws Exception {
		MainActivity a = open(user("10001", "alice123"));
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		while(shadowOf(a.getApplication()).getNextStartedActivity() != null);
		a.sendBroadcast(boot);
		idle();
		// Without the auto-launch setting, the boot broadcast starts nothing; after ll_auto_launch
		// is tapped, it starts LoginActivity.
		assertEquals(null, shadowOf(a.getApplication()).getNextStartedActivity());
		click(menu(a, R.string.settings).getWindow().getDecorView(), R.id.ll_auto_launch);
		a.sendBroadcast(boot);
		idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(a.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void connectionBannerShowsWhileTheServerIsDown() throws Exception {
		ownServer();
		// The port is kept so the server can be restarted on the same address after it stops.
		int port = own.port();
		MainActivity a = open(user("10003", "carol123"));
		TextView banner = a.findViewById(R.id.tv_connection_lost);
		assertEquals(View.GONE, banner.getVisibility());
		// Stopping the server must show the banner with net_fail_retry, and starting it again must
		// hide the banner.
		own.stop();
		until("banner shown", () -> banner.getVisibility() == View.VISIBLE
				&& banner.getText().toString().equals(a.getString(R.string.net_fail_retry)));
		own = Server.start(port, 0, Paths.get("stubs/server/data.properties"));
		until("banner gone", () -> banner.getVisibility() == View.GONE);
	}
}
