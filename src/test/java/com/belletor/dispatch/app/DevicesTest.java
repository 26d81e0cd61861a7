/*
 * Each test starts with Bob logged in, talking to conversation 1/1001 and bound for the screens,
 * then drives one input path and watches his mic state. Admin, a manager, queries Bob from a
 * chat's query panel: a location is checked on the server's latest-location endpoint, live audio
 * through the talking callback and the spoken name, and picture and live video through the rows
 * left in Admin's database and the casting count. Other tests check that a normal user is refused
 * and that media keys, custom PTT broadcasts, the floating window and a Bluetooth hand
 * microphone's key open and close the mic.
 */
package com.belletor.dispatch.app;

import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.login;
import static com.belletor.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.session.MediaSessionLegacyHelper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.belletor.dispatch.R;
import com.belletor.dispatch.chat.ChatActivity;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.InterpttService.MicState;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttlib.utils.ServerProto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remote queries between a manager and a user, and the other ways to talk: headset key, PTT broadcasts, the
 * floating window and a Bluetooth hand microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private InterpttService bob;

	@Before
	public void setUp() throws Exception {
		bob = login("10002", "bob12345");
		bob.talkto(1, 1001);
		bindForScreens(bob);
	}

	private void awaitMic(boolean open) throws InterruptedException {
		// Any state other than MIC_READY counts as open.
		until("mic " + (open ? "open" : "closed"), () -> (bob.getMicState() != MicState.MIC_READY) == open);
	}

	private String latestLocation(InterpttService s, int userId) throws Exception {
		// Asks the location host for the newest location stored for userId in organization 10001,
		// passing the enc string in the form LibCommonUtil.getExtraEncString gives.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + s.getLocationHost()
				+ "/DispWeb/File/downloadLatestLocation.do?ent_id=10001&user_id=" + userId + "&enc_string="
				+ LibCommonUtil.getExtraEncString(s.getEncString())).openConnection();
		c.setRequestMethod("POST");
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void managerQueriesLocationAndLiveAudio() throws Exception {
		// A last-known GPS fix that Bob's service can report; the server response is later
		// searched for 22.25.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.25);
		here.setLongitude(114.5);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		List<Object[]> adminCalls = new CopyOnWriteArrayList<>();
		InterpttService admin = login("10000", "admin123", adminCalls);
		ChatActivity chat = queryPanel(admin);
		// Location query first; its answer is seen only on the server, so the check polls the
		// endpoint.
		query(chat, 3, true);
		until("location reported", () -> {
			try {
				return latestLocation(admin, 10002).contains("22.25");
			} catch(Exception e) {
				return false;
			}
		});
		query(chat, 0, true);
		// Live audio makes Bob talk: Admin's first talking callback names Bob as sender, and Bob's
		// mic is in MIC_TALKING.
		ServerProto.UserTalking talk = (ServerProto.UserTalking) await(adminCalls, "onTalkingChanged", 0)[1];
		assertEquals(10002, talk.getFromId());
		assertEquals(MicState.MIC_TALKING, bob.getMicState());
		String bobName = admin.getUser(10002).showName();
		// Admin's side speaks the talker's display name through text-to-speech; the check waits
		// for that exact text.
		until("talker spoken", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& bobName.equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
		// Stopping the audio query must close Bob's mic.
		query(chat, 0, false);
		awaitMic(false);
	}

	/** The manager's chat with Bob, its remote query panel open. */
	private ChatActivity queryPanel(InterpttService admin) {
		// The binding points at Admin only while his chat is built, then goes back to Bob for the
		// screens opened later.
		bindForScreens(admin);
		Intent i = new Intent(app, ChatActivity.class).putExtra("conv_type", 0).putExtra("conv_id", 10002);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		chat.findViewById(R.id.ll_send_query).performClick();
		bindForScreens(bob);
		return chat;
	}

	/** Type 0 live audio, 1 picture, 2 live video, 3 location. */
	private static void query(ChatActivity chat, int type, boolean start) {
		((Spinner) chat.findViewById(R.id.spinner_query_type)).setSelection(type);
		chat.findViewById(start ? R.id.iv_query_start : R.id.iv_query_stop).performClick();
	}

	@Test
	public void managerQueriesPictureAndLiveVideo() throws Exception {
		List<Object[]> adminCalls = new CopyOnWriteArrayList<>();
		InterpttService admin = login("10000", "admin123", adminCalls);
		ChatActivity chat = queryPanel(admin);
		query(chat, 1, true);
		// The picture query is done once a content type 2 row from Bob appears in Admin's stored
		// messages.
		until("picture received", () -> rowOfType(admin, 2));
		query(chat, 2, true);
		// The live video query makes Bob's side start BroadcastVideo; the test waits for that
		// start, then builds the activity itself.
		until("broadcast opened", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(BroadcastVideo.class.getName(), started.getComponent().getClassName());
		BroadcastVideo cast = Robolectric.buildActivity(BroadcastVideo.class, started).setup().get();
		await(adminCalls, "onCastingChanged", 0);
		// Once Admin sees the cast begin, his conversation with Bob holds exactly one casting.
		assertEquals(1, admin.getConversation(0, 10002).castings.size());
		query(chat, 2, false);
		// Stopping the query finishes Bob's broadcast screen, after which a content type 4 row
		// arrives and the casting is gone.
		until("broadcast stopped", cast::isFinishing);
		until("recording received", () -> rowOfType(admin, 4));
		assertEquals(0, admin.getConversation(0, 10002).castings.size());
	}

	private static boolean rowOfType(InterpttService s, int contentType) {
		// Searches what loadDBRecords returns for conversation type 0, id 10002 for a message from
		// Bob with the given content type.
		for(ChatMessageBean m: s.loadDBRecords(0, 10002, 0, 10)) {
			if(m.getContent_type() == contentType && m.getFrom_id() == 10002) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void normalUserMayNotQuery() {
		// Bob is not a manager, so opening the query panel in his chat with Admin only shows the
		// only_permit_ent_manager toast.
		Intent i = new Intent(app, ChatActivity.class).putExtra("conv_type", 0).putExtra("conv_id", 10000);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		chat.findViewById(R.id.ll_send_query).performClick();
		assertEquals(app.getString(R.string.only_permit_ent_manager), ShadowToast.getTextOfLatestToast());
	}

	/** A media key as a phone delivers it: to the receiver this app registered for media buttons (the helper outlives each test's app). */
	private void mediaKey(int action) {
		// The private mSessions map holds one pending intent per registered media-button receiver;
		// entries from other applications are skipped by comparing contexts.
		Map<PendingIntent, ?> registered = ReflectionHelpers.getField(MediaSessionLegacyHelper.getHelper(app), "mSessions");
		for(PendingIntent p: registered.keySet()) {
			if(shadowOf(p).getSavedContext().getApplicationContext() == app) {
				// Sends the saved intent as an ordered broadcast carrying a MEDIA_NEXT key event;
				// the action decides between press and release.
				app.sendOrderedBroadcast(new Intent(shadowOf(p).getSavedIntent()).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT)), null);
			}
		}
	}

	@Test
	public void headsetKeyAndPttBroadcasts() throws Exception {
		// With headset support off, a key press must leave the mic closed; the 300 ms sleep gives
		// the press time to act before the check.
		bob.setSupportHeadsetKey(false);
		mediaKey(KeyEvent.ACTION_DOWN);
		Thread.sleep(300);
		awaitMic(false);
		bob.setSupportHeadsetKey(true);
		// With support on, down opens the mic and up closes it.
		mediaKey(KeyEvent.ACTION_DOWN);
		awaitMic(true);
		mediaKey(KeyEvent.ACTION_UP);
		awaitMic(false);
		bob.setBroadcastDown("com.example.ptt.down");
		bob.setBroadcastUp("com.example.ptt.up");
		// Rebuilds the receiver so the two custom action names take effect; their broadcasts then
		// open and close the mic.
		bob.updateCustomPttKeyReceiver();
		app.sendBroadcast(new Intent("com.example.ptt.down"));
		awaitMic(true);
		app.sendBroadcast(new Intent("com.example.ptt.up"));
		awaitMic(false);
	}

	private List<View> views() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void floatWindowShownAwayFromMain() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		bob.setFloatWindow(true);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// View count before pausing; pausing MainActivity must add exactly one view, the float
		// button, at this index.
		int before = views().size();
		main.pause();
		until("float window shown", () -> views().size() == before + 1);
		View button = views().get(before);
		long t = SystemClock.uptimeMillis();
		// A touch down at (5, 5) on the button opens the mic.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		awaitMic(true);
		LibSettings settings = LibSettings.getInstance(app);
		int x = settings.getFloatWindowX();
		// Moving 20 pixels right and releasing closes the mic and stores the window x shifted by
		// the same 20 pixels.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 25, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 25, 5, 0));
		awaitMic(false);
		assertEquals(x + 20, settings.getFloatWindowX());
		// Resuming MainActivity removes the float window again.
		main.resume();
		until("float window hidden", () -> views().size() == before);
	}

	@Test
	public void handMicConnectsTalksAndDisconnects() throws Exception {
		// Scan and connect permissions are granted and the adapter enabled so DeviceScanActivity
		// can scan.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice mic = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(mic).setName("Hand mic");
		// Each GATT connect attempt is answered at once with a successful STATE_CONNECTED change.
		shadowOf(mic).setGattConnectionInterceptor(g -> shadowOf(mic).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
		// The LE scanner returns this single device, so the list shows one entry.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(mic, null, -40, 0));
		DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
		ListView list = scan.findViewById(R.id.lv_devices);
		until("hand mic listed", () -> list.getCount() == 1);
		// Clicking the only row connects Bob's service to the hand mic, and the icon then shows
		// ic_ptt_ready.
		shadowOf(list).performItemClick(0);
		ImageView icon = scan.findViewById(R.id.iv_handmic);
		until("connected", () -> bob.getTargetHandmicState() == InterpttService.HandmicState.HANDMIC_CONNECTED);
		assertEquals(R.drawable.ic_ptt_ready, shadowOf(icon.getDrawable()).getCreatedFromResId());
		BluetoothGatt gatt = shadowOf(mic).getBluetoothGatts().get(0);
		BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(LibConstants.HANDMIC_KEY_CHAR_UUID, 0, 0);
		// The key characteristic changing to 1 presses PTT and 0 releases it.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, new byte[]{1});
		awaitMic(true);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, new byte[]{0});
		awaitMic(false);
		// With short click on, a full press and release leaves the mic open, and the next press
		// closes it.
		bob.setBtShortClick(true);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, new byte[]{1});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, new byte[]{0});
		awaitMic(true);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, new byte[]{1});
		awaitMic(false);
		// Clicking the row again disconnects, and the icon returns to ic_ptt_noready.
		shadowOf(list).performItemClick(0);
		until("disconnected", () -> bob.getTargetHandmicState() == InterpttService.HandmicState.HANDMIC_DISCONNECTED);
		assertEquals(R.drawable.ic_ptt_noready, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
