/*
 * Gives each screen test a stub server of its own and logins that point at that server's port and
 * record their observer calls. The server is started from DATA before each test and stopped after
 * it. login() is the only path that fills logins and calls, so the @After step can disconnect
 * every service a test made. admin() also binds the admin for the screens. The static helpers
 * drive Robolectric screens, and each click-style helper runs the main looper afterwards so work
 * the click posted is done before the test asserts.
 */
package com.belletor.dispatch.app;

import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.server;
import static com.belletor.TestSupport.service;
import static com.belletor.TestSupport.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belletor.pttlib.service.InterpttService;
import com.belletor.stubserver.Server;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the organization and group screen tests share: a fresh replacement server per test, logins, dialog taps. */
abstract class OrgScreens {
	/**
	 * The path is relative, so the tests expect to run from the directory that holds stubs/.
	 */
	static final Path DATA = Paths.get("stubs/server/data.properties");
	/**
	 * startWithoutCards replaces this server, so its port is only good after that call.
	 */
	Server own;
	/**
	 * Only login() adds to this, and only after the sync has arrived; stopServer disconnects
	 * exactly these services.
	 */
	final List<InterpttService> logins = new ArrayList<>();
	/** The observer calls each login received. */
	final Map<InterpttService, List<Object[]>> calls = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		server();
		own = Server.start(0, 0, DATA);
	}

	/** Each login is out, and the screens have had its last callbacks, before the next test's application starts. */
	@After
	public void stopServer() throws InterruptedException {
		for(InterpttService s: logins) {
			s.disconnect();
		}
		// disconnect() only starts the logout, so this waits until every login reports the
		// disconnected state.
		until("logged out", () -> logins.stream().allMatch(s -> s.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED));
		// Runs the callbacks the logouts posted to the main looper while this test's screens still
		// exist.
		idle();
		own.stop();
	}

	/** A server whose organization has no cards left. */
	void startWithoutCards() throws Exception {
		own.stop();
		Path data = Files.createTempFile("nocards", ".properties");
		data.toFile().deleteOnExit();
		// Sets every remain_month and remain_perm value to 0 and keeps the key through $1, so
		// "remain_perm=8" becomes "remain_perm=0"; the file is read and written as UTF-8.
		Files.write(data, new String(Files.readAllBytes(DATA), "UTF-8").replaceAll("remain_(month|perm)=\\d+", "remain_$1=0").getBytes("UTF-8"));
		// Call this before any login, since logins made earlier point at the stopped server's
		// port.
		own = Server.start(0, 0, data);
	}

	InterpttService login(String user, String pwd) throws Exception {
		// Each login gets a fresh list, and this local name hides the field, hence this.calls
		// below.
		List<Object[]> calls = new CopyOnWriteArrayList<>();
		InterpttService s = service(calls);
		s.login("127.0.0.1:" + own.port(), "10001", user, pwd);
		// Returns only after the first onSynced call, so callers see the synced state.
		await(calls, "onSynced", 0);
		logins.add(s);
		this.calls.put(s, calls);
		return s;
	}

	/** The admin 10000 logged in and handed to the screens. */
	InterpttService admin() throws Exception {
		InterpttService s = login("10000", "admin123");
		bindForScreens(s);
		return s;
	}

	/** Waits for the server's n-th refusal to s, and returns its deny type. */
	int denied(InterpttService s, int n) throws Exception {
		// Element 2 of the recorded onPermissionDenied arguments holds the deny type.
		return (Integer) await(calls.get(s), "onPermissionDenied", n)[2];
	}

	InterpttService bob() throws Exception {
		return login("10002", "bob12345");
	}

	static <T extends Activity> T open(Class<T> c, String key, int id) {
		Intent i = new Intent();
		if(key != null) {
			i.putExtra(key, id);
		}
		// setup() takes the activity through its create, start and resume steps before the looper
		// runs what they posted.
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	static void idle() {
		// Runs every task queued on the main looper, such as handlers a click or a service
		// callback posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(View v) {
		v.performClick();
		idle();
	}

	static void tap(Activity a, int id) {
		tap(a.findViewById(id));
	}

	static AlertDialog dialog() {
		// Returns the newest dialog shown, or null when none has been; type, tapInDialog and ok
		// all act on it.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void tapInDialog(int id) {
		tap(dialog().findViewById(id));
	}

	/**
	 * Only sets the text; nothing is sent until ok().
	 */
	static void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	static void ok() {
		// Confirms only the newest dialog, so a flow that shows a second confirmation needs ok()
		// twice.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void tapRow(ListView list, int position) {
		// Gets a fresh row view from the adapter with nothing to reuse, and passes the position as
		// both the position and the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}
}
