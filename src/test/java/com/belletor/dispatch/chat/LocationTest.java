/*
 * Tests location reporting and the chat map end to end under Robolectric. Users log in through
 * TestSupport, a simulated GPS fix goes to the location manager, and each test reads back either
 * what the location host stored or what a Baidu or osmdroid map shows. Each test adds the services
 * it logs in to services, so logOut disconnects them afterwards, and bob is shared by the
 * reporting helpers. bobReportsAt and reportedSince poll the host's latest-location endpoint.
 * openMap, pickMember and pickDate drive the chat map's member list and track range dialogs. The
 * map type is written to AppSettings before each screen is built.
 */
package com.belletor.dispatch.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.login;
import static com.belletor.TestSupport.until;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.belletor.dispatch.R;
import com.belletor.dispatch.app.MainActivity;
import com.belletor.dispatch.sendlocation.BaiduShowLocationActivity;
import com.belletor.dispatch.sendlocation.OsmSendLocationActivity;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.utils.AppSettings;
import com.belletor.dispatch.utils.GPSUtil;
import com.belletor.dispatch.view.pulltorefreshview.PullToRefreshRecyclerView;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.LibCommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Location jobs with Bob (10002, normal, reports) and Alice (10001, monitor, watches) in the group Patrol (1001),
 * the GPS simulated through Robolectric's location manager, on the Baidu stand-in and osmdroid (a phone-sized screen:
 * osmdroid loops for ever fitting a track into a view narrower than its 100 px borders).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LocationTest {
	/**
	 * The one GPS position every test reports from; expected values come from its gps84_To_bd09
	 * conversion, whose result is read as latitude at index 0 and longitude at index 1.
	 */
	static final double LAT = 31.2304, LON = 121.4737;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every service a test logs in is kept here so logOut can disconnect it, even when the test
	 * fails.
	 */
	final List<InterpttService> services = new ArrayList<>();
	/**
	 * Set by a test or lazily by bobReportsAt, so one Bob session serves several reports within a
	 * test.
	 */
	InterpttService bob;

	@After
	public void logOut() {
		for(InterpttService s: services) {
			s.disconnect();
		}
	}

	@Test
	public void reportingSendsTheGpsPositionAsBaiduCoordinates() throws Exception {
		services.add(bob = login("10002", "bob12345"));
		// The fix is simulated before binding, so reporting has a position as soon as it starts.
		gps(LAT, LON);
		bindForScreens(bob);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		until("bound", () -> "Harbour Patrol".equals(text(main.getWindow().getDecorView(), R.id.tv_bar_title)));
		// Reporting starts on, so this click turns it off and the next turns it on again, which
		// forces a fresh report.
		main.findViewById(R.id.iv_bar_left_inner).performClick();
		assertFalse(bob.getLocationOn()); // on by default
		// Taken before the second click, so reportedSince ignores any report made before reporting
		// came back on.
		long since = System.currentTimeMillis();
		main.findViewById(R.id.iv_bar_left_inner).performClick();
		assertTrue(bob.getLocationOn());
		until("toast", () -> app.getString(R.string.start_report_location).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		JSONObject l = reportedSince(since);
		double[] bd = GPSUtil.gps84_To_bd09(LAT, LON);
		assertEquals(bd[1], l.getDouble("longitude"), 1e-9);
		assertEquals(bd[0], l.getDouble("latitude"), 1e-9);
		// 30 is the accuracy that gps sets on the simulated fix.
		assertEquals(30, l.getDouble("radius"), 1e-9);
	}

	@Test
	public void mapShowsBobsMarkerWithItsDetailsAndSendMessage() throws Exception {
		// Bob's stored time_stamp is kept to check the time shown in the marker's detail window.
		long time = bobReportsAt(LAT, LON).getLong("time_stamp");
		ChatActivity chat = openMap(0, "10001", "alice123");
		BaiduMap map = ((com.baidu.mapapi.map.MapView) chat.findViewById(R.id.view_map_baidu)).getMap();
		ListView members = chat.findViewById(R.id.lv_map_members);
		// With every member listed the list holds 5 entries; ticking only-online must drop at
		// least one.
		assertEquals(5, members.getAdapter().getCount());
		((CheckBox) chat.findViewById(R.id.cb_only_online)).setChecked(true);
		assertTrue(members.getAdapter().getCount() < 5);
		// Entry 0 is skipped; every later entry must be online.
		for(int i = 1; i < members.getAdapter().getCount(); i++) {
			assertTrue(((User) members.getAdapter().getItem(i)).online);
		}
		((CheckBox) chat.findViewById(R.id.cb_show_radius)).setChecked(true);
		pickMember(chat, "Bob");
		// circles counts every non-marker overlay, so twice that count equalling all overlays
		// means one radius circle per marker.
		until("Bob's marker and radius", () -> bobsMarker(map) != null && 2 * circles(map) == map.getOverlays().size());
		Marker marker = bobsMarker(map);
		double[] bd = GPSUtil.gps84_To_bd09(LAT, LON);
		assertEquals(bd[0], marker.getPosition().latitude, 1e-9);
		assertEquals(bd[1], marker.getPosition().longitude, 1e-9);

		marker.setToTop(); // Alice reports the same (shared) GPS place; a poll from before Bob was picked may show her
		View mapView = chat.findViewById(R.id.view_map_baidu);
		assertTrue("the map fills its box", mapView.getHeight() > 0 && mapView.getHeight() == chat.findViewById(R.id.ll_map_box).getHeight());
		// The tap goes to the centre of the map view, where the picked member's marker is
		// expected; the assertion above makes sure the view has a real size first.
		tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		View detail = map.getInfoWindow().getView();
		assertEquals("Bob", text(detail, R.id.tv_location_detail_name));
		// The detail time is the report's time_stamp, formatted to the second in the default time
		// zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)), text(detail, R.id.tv_location_detail_time));
		detail.findViewById(R.id.tv_location_detail_send_msg).performClick();
		// Send-message closes the map screen with RESULT_OK and Bob's id 10002 in auto_chat_id.
		assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
		assertEquals(10002, shadowOf(chat).getResultIntent().getIntExtra("auto_chat_id", 0));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void trackOfTheChosenRangeIsDrawnAndTheTimelineHighlightsAPoint() throws Exception {
		// Three reports at distinct places, the last one 0.002 north and 0.001 east, give the
		// track at least three points.
		bobReportsAt(LAT, LON);
		bobReportsAt(LAT + 0.001, LON);
		bobReportsAt(LAT + 0.002, LON + 0.001);
		ChatActivity chat = openMap(2, "10001", "alice123");
		MapView map = chat.findViewById(R.id.map_osm);
		pickMember(chat, "Bob");
		chat.findViewById(R.id.tv_track).performClick();
		// The range runs from ten minutes back to two minutes ahead, so it covers all three
		// reports just made.
		pickDate(chat, R.id.tv_track_start, System.currentTimeMillis() - 10 * 60 * 1000);
		pickDate(chat, R.id.tv_track_end, System.currentTimeMillis() + 2 * 60 * 1000);
		chat.findViewById(R.id.btn_track_ok).performClick();
		List<GeoPoint> marks = new ArrayList<>();
		// trackMarks refills marks on each poll, so the wait ends once a polyline is present with
		// at least three untitled markers.
		until("track drawn", () -> trackMarks(map, marks) != null && marks.size() >= 3);
		assertEquals(marks.size(), trackMarks(map, marks).getActualPoints().size());
		String toast = ShadowToast.getTextOfLatestToast().toString();
		assertEquals(app.getString(R.string.have_track_data, marks.size()), toast);
		boolean atLastPlace = false;
		for(GeoPoint p: marks) {
			// osmdroid marks are compared with the raw GPS offsets within 1e-5 degrees, so the
			// last report must be among them.
			atLastPlace |= Math.abs(p.getLatitude() - LAT - 0.002) < 1e-5 && Math.abs(p.getLongitude() - LON - 0.001) < 1e-5;
		}
		assertTrue(atLastPlace);
		// Counted before the tap, so the highlight can be checked as exactly one added overlay.
		int overlays = map.getOverlays().size();

		View lines = chat.findViewById(R.id.view_lines);
		// A tap at the right end of the timeline, one pixel from the top, selects a point: its
		// time fills tv_highlight_time and one overlay is added.
		tap(lines, AppCommonUtil.getScreenWidth(chat) - 1, 1);
		TextView highlight = chat.findViewById(R.id.tv_highlight_time);
		assertTrue(highlight.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(overlays + 1, map.getOverlays().size());

		// The same query again: the timeline highlights a point of the new track.
		until("the query's button back", () -> chat.findViewById(R.id.btn_track_ok).isEnabled());
		// The rerun must give the same number of marks, since no report was made in between.
		int points = marks.size();
		chat.findViewById(R.id.btn_track_ok).performClick();
		until("track drawn again", () -> trackMarks(map, marks) != null && marks.size() == points);
		// Recounted after the redraw, so the highlight check refers to the new track's overlays.
		int again = map.getOverlays().size();
		tap(lines, AppCommonUtil.getScreenWidth(chat) - 1, 1);
		assertEquals(again + 1, map.getOverlays().size());
	}

	/** Polling the location of Carol, who never reported, in her chat leaves the map where it was. */
	@Test
	public void memberWithoutALocationLeavesTheMapWhereItWas() throws Exception {
		InterpttService alice = login("10001", "alice123");
		services.add(alice);
		// Map type 2 selects the osmdroid map, which is read from map_osm.
		AppSettings.getInstance(app).setMapType(2);
		bindForScreens(alice);
		// conv_type 0 with conv_id 10003 opens the one-to-one chat with Carol.
		Intent carol = new Intent(app, ChatActivity.class).putExtra("conv_type", 0).putExtra("conv_id", 10003);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, carol).setup().visible().get();
		MapView map = chat.findViewById(R.id.map_osm);
		double zoom = map.getZoomLevelDouble();
		chat.findViewById(R.id.iv_bar_right).performClick();
		// A real-time wait lets the network poll answer; the main looper is then advanced so any
		// reply posted to it is handled before the zoom is compared.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(zoom, map.getZoomLevelDouble(), 1e-9);
	}

	@Test
	public void rangeWithoutDataToastsNoPoints() throws Exception {
		bobReportsAt(LAT, LON);
		ChatActivity chat = openMap(0, "10001", "alice123");
		pickMember(chat, "Bob");
		// A one-hour range a day back holds no report, because every report is made during the
		// test run.
		long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000;
		pickDate(chat, R.id.tv_track_start, yesterday);
		pickDate(chat, R.id.tv_track_end, yesterday + 3600 * 1000);
		chat.findViewById(R.id.btn_track_ok).performClick();
		until("no data toast", () -> "0 track points found".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void normalUserMayNotQueryAManagersTrack() throws Exception {
		// Bob is a normal user here, so asking for Admin's track must be refused with the
		// query_trace_rule toast.
		ChatActivity chat = openMap(0, "10002", "bob12345");
		pickMember(chat, "Admin");
		chat.findViewById(R.id.btn_track_ok).performClick();
		until("refused", () -> app.getString(R.string.query_trace_rule).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void sentLocationOpensAtItsPlaceForTheOtherUser() throws Exception {
		// Records Alice's service callbacks, so await can wait for the message Bob sends; element
		// 1 of the returned call is the message.
		List<Object[]> aliceCalls = new CopyOnWriteArrayList<>();
		InterpttService alice = login("10001", "alice123", aliceCalls);
		services.add(alice);
		services.add(bob = login("10002", "bob12345"));
		gps(LAT, LON);
		AppSettings.getInstance(app).setMapType(2);
		bindForScreens(bob);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent()).setup().get();
		chat.findViewById(R.id.iv_send_more).performClick();
		chat.findViewById(R.id.ll_send_location).performClick();
		// The send-location item must start OsmSendLocationActivity, because map type 2 is set;
		// the test then builds that screen from the started intent.
		Intent send = shadowOf(chat).getNextStartedActivity();
		assertEquals(OsmSendLocationActivity.class.getName(), send.getComponent().getClassName());
		OsmSendLocationActivity sender = Robolectric.buildActivity(OsmSendLocationActivity.class, send).setup().get();
		until("bound", () -> sender.findViewById(R.id.btn_send_location).isEnabled());
		sender.findViewById(R.id.btn_send_location).performClick();
		ChatMessageBean m = (ChatMessageBean) await(aliceCalls, "onMessageReceived", 0)[1];
		assertEquals(5, (int) m.getContent_type());
		double[] bd = GPSUtil.gps84_To_bd09(LAT, LON);
		// The content must be the bd09 longitude and latitude, in that order, joined by "----".
		String[] f = m.getContent().split("----");
		assertEquals(bd[1], Double.parseDouble(f[0]), 1e-9);
		assertEquals(bd[0], Double.parseDouble(f[1]), 1e-9);

		// Alice reads with map type 0, so the location is shown on the Baidu screen although Bob
		// sent it from osmdroid.
		AppSettings.getInstance(app).setMapType(0);
		bindForScreens(alice);
		ChatActivity aliceChat = Robolectric.buildActivity(ChatActivity.class, chatIntent()).setup().get();
		RecyclerView rows = ((PullToRefreshRecyclerView) aliceChat.findViewById(R.id.content_lv)).getRecyclerView();
		// Waits until the newest row, the last child, has an image_message view, which is then
		// clicked.
		until("row", () -> rows.getChildCount() > 0 && rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.image_message) != null);
		rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.image_message).performClick();
		Intent show = shadowOf(aliceChat).getNextStartedActivity();
		assertEquals(BaiduShowLocationActivity.class.getName(), show.getComponent().getClassName());
		BaiduShowLocationActivity shown = Robolectric.buildActivity(BaiduShowLocationActivity.class, show).setup().get();
		ViewGroup box = shown.findViewById(R.id.fl_location_map);
		BaiduMap map = ((com.baidu.mapapi.map.MapView) box.getChildAt(0)).getMap();
		// The shown map must be centred on the sent bd09 point and hold a single overlay.
		assertEquals(bd[0], map.getMapStatus().target.latitude, 1e-9);
		assertEquals(bd[1], map.getMapStatus().target.longitude, 1e-9);
		assertEquals(1, map.getOverlays().size());
	}

	/** Bob (logged in once) turns reporting on at that GPS position and waits until the location host has it. */
	JSONObject bobReportsAt(double lat, double lon) throws Exception {
		// bob is logged in only on first use, so repeated calls reuse one session.
		if(bob == null) {
			services.add(bob = login("10002", "bob12345"));
		}
		gps(lat, lon);
		long since = System.currentTimeMillis();
		// Reporting is switched off first if it is on, so the toggle that follows always turns it
		// on and triggers a report after since.
		if(bob.getLocationOn()) {
			bob.toggleLocationOn();
		}
		bob.toggleLocationOn();
		return reportedSince(since);
	}

	JSONObject reportedSince(long since) throws InterruptedException {
		JSONObject[] l = new JSONObject[1];
		// The one-element array lets the lambda hand out the last response. optLong gives 0 when
		// time_stamp is missing, so polling goes on until a report from since or later arrives.
		until("reported", () -> (l[0] = latest(bob, 10002)).optLong("time_stamp") >= since);
		return l[0];
	}

	static JSONObject latest(InterpttService s, int uid) {
		try {
			// POSTs to the host's latest-location endpoint for that user, with ent_id 10001 and
			// the service's derived enc string; the body is parsed as one JSON object.
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + s.getLocationHost() + "/DispWeb/File/downloadLatestLocation.do?ent_id=10001&user_id="
					+ uid + "&enc_string=" + LibCommonUtil.getExtraEncString(s.getEncString())).openConnection();
			c.setRequestMethod("POST");
			try(InputStream in = c.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch(Exception e) {
			// Any network or parse failure fails the test as an AssertionError instead of
			// returning.
			throw new AssertionError(e);
		}
	}

	void gps(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The host later returns this accuracy as radius.
		l.setAccuracy(30);
		l.setTime(System.currentTimeMillis());
		// Robolectric's shadow location manager delivers the fix to the registered listeners.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
	}

	static Intent chatIntent() {
		// conv_type 1 with conv_id 1001 opens the Patrol group chat.
		return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("conv_type", 1).putExtra("conv_id", 1001);
	}

	/** The user logs in, opens the chat of Patrol with that map type and switches to the map. */
	ChatActivity openMap(int mapType, String user, String pwd) throws Exception {
		InterpttService s = login(user, pwd);
		services.add(s);
		AppSettings.getInstance(app).setMapType(mapType);
		bindForScreens(s);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent()).setup().visible().get();
		// The map button is pressed only after the message list's adapter is set, which marks the
		// chat as connected.
		until("connected", () -> ((PullToRefreshRecyclerView) chat.findViewById(R.id.content_lv)).getRecyclerView().getAdapter() != null);
		chat.findViewById(R.id.iv_bar_right).performClick();
		return chat;
	}

	static void pickMember(ChatActivity chat, String name) throws InterruptedException {
		ListView members = chat.findViewById(R.id.lv_map_members);
		until("member " + name, () -> {
			for(int i = 0; i < members.getAdapter().getCount(); i++) {
				// Members are matched by showName and clicked with a null view and i as both
				// position and id; the surrounding until retries while the list is still loading.
				if(name.equals(((User) members.getAdapter().getItem(i)).showName())) {
					members.performItemClick(null, i, i);
					return true;
				}
			}
			return false;
		});
	}

	/** Opens the date picker behind that field, turns its wheels to the time and confirms. */
	static void pickDate(ChatActivity chat, int field, long time) {
		chat.findViewById(field).performClick();
		// The dialog's views are gathered depth first, so the wheels are met in layout order.
		ViewGroup root = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		List<View> views = new ArrayList<>();
		collect(root, views);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// The wheels are filled in order as year, month, day, hour and minute; Calendar months
		// start at 0, so March (2) becomes 3.
		int[] values = {cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)};
		int wheel = 0;
		Button ok = null;
		for(View v: views) {
			if(v instanceof NumberPicker) {
				((NumberPicker) v).setValue(values[wheel++]);
			} else if(v instanceof Button) {
				ok = (Button) v;
			}
		}
		// The last Button met in layout order is taken as the confirm button.
		ok.performClick();
	}

	static void collect(View v, List<View> out) {
		out.add(v);
		// NumberPicker is a ViewGroup but is not entered, so its inner views are not taken as
		// extra buttons or wheels.
		if(v instanceof ViewGroup && !(v instanceof NumberPicker)) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The track's line, its marks (untitled markers, as against the live ones) put into marks. */
	static Polyline trackMarks(MapView map, List<GeoPoint> marks) {
		Polyline line = null;
		// marks is cleared on each call so repeated polls don't pile up points; if there are
		// several polylines, the last one is returned.
		marks.clear();
		for(org.osmdroid.views.overlay.Overlay o: map.getOverlays()) {
			if(o instanceof Polyline) {
				line = (Polyline) o;
			} else if(((org.osmdroid.views.overlay.Marker) o).getTitle() == null) {
				marks.add(((org.osmdroid.views.overlay.Marker) o).getPosition());
			}
		}
		return line;
	}

	static Marker bobsMarker(BaiduMap map) {
		for(Overlay o: map.getOverlays()) {
			Bundle info = o.getExtraInfo();
			// Bob's marker is found by userid 10002 in the overlay's extra info; overlays without
			// extra info are skipped.
			if(o instanceof Marker && info != null && info.getInt("userid") == 10002) {
				return (Marker) o;
			}
		}
		return null;
	}

	static int circles(BaiduMap map) {
		int n = 0;
		for(Overlay o: map.getOverlays()) {
			// Every non-Marker overlay is counted, so the result counts circles only while the map
			// holds nothing but markers and circles.
			n += o instanceof Marker ? 0 : 1;
		}
		return n;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The down and up events share downTime t and the same point, 50 ms apart, so the view
		// handles them as one tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
