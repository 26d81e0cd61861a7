package com.belletor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.belletor.dispatch.utils.AppSettings;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.stubserver.Server;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the replacement server (started once, its trust store given to the client's TLS),
 * services whose observer records each callback as {name, args...}, and waiting on callbacks and conditions.
 */
public final class TestSupport {
	private static Server server;

	private TestSupport() {
	}

	/** The replacement server on free ports, seeded from stubs/server/data.properties. */
	public static synchronized Server server() throws Exception {
		if(server == null) {
			server = Server.start(0, 0, Paths.get("stubs/server/data.properties"));
			System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString());
			System.setProperty("javax.net.ssl.trustStorePassword", Server.STORE_PASSWORD);
		}
		return server;
	}

	public static String host() throws Exception {
		return "127.0.0.1:" + server().port();
	}

	/** A new service whose callbacks land in calls. */
	public static InterpttService service(final List<Object[]> calls) {
		InterpttService s = Robolectric.setupService(InterpttService.class);
		s.registerObserver((BaseServiceObserver) Proxy.newProxyInstance(BaseServiceObserver.class.getClassLoader(),
				new Class<?>[]{BaseServiceObserver.class}, (proxy, m, args) -> {
					Object[] call = new Object[1 + (args == null ? 0 : args.length)];
					call[0] = m.getName();
					if(args != null) {
						System.arraycopy(args, 0, call, 1, args.length);
					}
					calls.add(call);
					return null;
				}));
		return s;
	}

	/** A service logged in to the organization 10001 as userId, synced. */
	public static InterpttService login(String userId, String pwd, List<Object[]> calls) throws Exception {
		InterpttService s = service(calls);
		s.login(host(), "10001", userId, pwd);
		await(calls, "onSynced", 0);
		return s;
	}

	public static InterpttService login(String userId, String pwd) throws Exception {
		return login(userId, pwd, new CopyOnWriteArrayList<>());
	}

	/** Makes the screens' bindService hand them this service, as Android would. */
	public static void bindForScreens(InterpttService s) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InterpttService.class), s.onBind(null));
	}

	/** Waits for the call of that name after the first `skip` ones, running the main looper meanwhile. */
	public static Object[] await(List<Object[]> calls, String name, int skip) throws InterruptedException {
		for(int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			int seen = 0;
			for(Object[] c: calls) {
				if(c[0].equals(name) && seen++ == skip) {
					return c;
				}
			}
			Thread.sleep(20);
		}
		StringBuilder sb = new StringBuilder();
		for(Object[] c: calls) {
			sb.append(Arrays.toString(c)).append('\n');
		}
		fail(name + " not called\n" + sb);
		return null;
	}

	/**
	 * Robolectric calls this before each test (META-INF/services): the test's new application gets new app settings,
	 * not the preferences a former test left.
	 */
	public static final class FreshSettings implements TestEnvironmentLifecyclePlugin {
		@Override
		public void onSetupApplicationState() {
			try {
				Field f = AppSettings.class.getDeclaredField("settings");
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until cond holds, running the main looper meanwhile. */
	public static void until(String what, BooleanSupplier cond) throws InterruptedException {
		for(int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if(cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail(what);
	}
}
