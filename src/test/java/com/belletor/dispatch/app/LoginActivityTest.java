/*
 * Tests for LoginActivity and RegisterActivity against the running server at host(), driven
 * through Robolectric screens. Before each test a fresh service, with an empty thread-safe call
 * list, is bound for the screens. fill() stores the server address before building the login
 * screen and then types the three fields. Successful logins are checked with awaitMain, which
 * waits for the screen to finish and requires the next started activity to be MainActivity.
 * Refusals are checked with awaitToast, which waits for the expected toast text.
 */
package com.belletor.dispatch.app;

import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.host;
import static com.belletor.TestSupport.service;
import static com.belletor.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belletor.dispatch.R;
import com.belletor.dispatch.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The login screen's jobs through the real screens, service and replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * The app's settings singleton, the same instance fill() writes the server address to.
	 */
	private AppSettings settings;

	@Before
	public void bind() {
		settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		// A new service per test, so no login state carries over between tests.
		bindForScreens(service(new CopyOnWriteArrayList<>()));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static LoginActivity fill(String server, String ent, String user, String pwd) {
		// The server address is saved before the activity is built, so the new screen starts with
		// it.
		AppSettings.getInstance(RuntimeEnvironment.getApplication()).setServer(server);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.et_entid, ent);
		type(a, R.id.et_userid, user);
		type(a, R.id.et_password, pwd);
		return a;
	}

	private static Intent awaitMain(LoginActivity a) throws InterruptedException {
		// A finished login screen is taken as success; the intent it started is returned so a
		// caller can build MainActivity from it.
		until("main screen", () -> a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * The expected text comes from the string resource, so the check follows the app's current
	 * wording.
	 */
	private static void awaitToast(int resId) throws InterruptedException {
		String want = RuntimeEnvironment.getApplication().getString(resId);
		try {
			until(want, () -> want.equals(ShadowToast.getTextOfLatestToast()));
		} catch(AssertionError e) {
			// If the wait runs out, the failure is reported as an expected and actual comparison
			// of the toast text instead of a bare timeout.
			assertEquals(want, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void setServerAndLogIn() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.tv_server).performClick();
		// The server dialog's view is an EditText; its positive button saves the address, and
		// idling lets the save finish before settings are read.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(host());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(host(), settings.getServer());
		type(a, R.id.et_entid, "10001");
		type(a, R.id.et_userid, "10001");
		// With the two-letter password "al" the login button stays disabled; "alice123" enables
		// it.
		type(a, R.id.et_password, "al");
		assertFalse(a.findViewById(R.id.btn_login).isEnabled());
		type(a, R.id.et_password, "alice123");
		assertTrue(a.findViewById(R.id.btn_login).isEnabled());
		a.findViewById(R.id.btn_login).performClick();
		// MainActivity is built from the intent the login screen started, and its title must
		// become the organization name.
		MainActivity m = Robolectric.buildActivity(MainActivity.class, awaitMain(a)).setup().get();
		TextView title = m.findViewById(R.id.tv_bar_title);
		until("organization name", () -> "Harbour Patrol".equals(title.getText().toString()));
	}

	@Test
	public void wrongPasswordStaysOnLogin() throws Exception {
		// A valid user id with a wrong password.
		LoginActivity a = fill(host(), "10001", "10002", "wrong_pw1");
		a.findViewById(R.id.btn_login).performClick();
		awaitToast(R.string.user_or_password_wrong);
		assertFalse(a.isFinishing());
		// After the refusal the screen stays open and the button can be pressed again.
		assertTrue(a.findViewById(R.id.btn_login).isEnabled());
	}

	@Test
	public void noServerGivesConnectFail() throws Exception {
		int port;
		// Binding port 0 yields a free port, and closing the socket leaves nothing listening
		// there, so the connection attempt fails.
		try(ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		fill("127.0.0.1:" + port, "10001", "10001", "alice123").findViewById(R.id.btn_login).performClick();
		awaitToast(R.string.connect_fail);
	}

	@Test
	public void expiredUserIsRefused() throws Exception {
		// User 10004 with a correct-looking password must get the no_license toast and stay on the
		// login screen.
		LoginActivity a = fill(host(), "10001", "10004", "dave1234");
		a.findViewById(R.id.btn_login).performClick();
		awaitToast(R.string.no_license);
		assertFalse(a.isFinishing());
	}

	@Test
	public void registerThenAdminLogsIn() throws Exception {
		// Empty fields, because registration fills them itself.
		LoginActivity a = fill(host(), "", "", "");
		a.findViewById(R.id.tv_register_new_org).performClick();
		// Registration is started for a result; its intent is kept so the result can be delivered
		// back.
		Intent regIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, regIntent).setup().get();
		type(r, R.id.et_ent_name, "Ferry Line");
		type(r, R.id.et_ent_phone, "13900000000");
		type(r, R.id.et_ent_pwd, "ferry123");
		r.findViewById(R.id.btn_register).performClick();
		// The result dialog appears only after the server answers, so it is polled for.
		until("result dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String msg = shadowOf(d).getMessage().toString();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(r.isFinishing());
		Intent data = shadowOf(r).getResultIntent();
		int entId = data.getIntExtra("ent_id", 0);
		// The dialog message must contain ":" plus the new enterprise id plus a newline, and the
		// enterprise name.
		assertTrue(msg, msg.contains(":" + entId + "\n") && msg.contains("Ferry Line"));
		// Delivering the result fills the enterprise id and sets the user id to "10000".
		shadowOf(a).receiveResult(regIntent, shadowOf(r).getResultCode(), data);
		assertEquals(String.valueOf(entId), ((TextView) a.findViewById(R.id.et_entid)).getText().toString());
		assertEquals("10000", ((TextView) a.findViewById(R.id.et_userid)).getText().toString());
		type(a, R.id.et_password, "ferry123");
		a.findViewById(R.id.btn_login).performClick();
		awaitMain(a);
	}

	@Test
	public void autoLoginOpensMainWithoutTyping() throws Exception {
		// With server, ids, password and autoLogin stored, building the screen must lead to
		// MainActivity without any typing.
		settings.setServer(host());
		settings.setEntid("10001");
		settings.setUserid("10003");
		settings.setPassword("carol123");
		settings.setAutoLogin(true);
		awaitMain(Robolectric.buildActivity(LoginActivity.class).setup().get());
	}
}
