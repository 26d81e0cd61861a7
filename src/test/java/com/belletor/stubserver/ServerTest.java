package com.belletor.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.ServerProto;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The replacement server driven by the client's service, handler and TLS connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerTest {
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.start(0, 0, Paths.get("stubs/server/data.properties"));
		System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString());
		System.setProperty("javax.net.ssl.trustStorePassword", Server.STORE_PASSWORD);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Logs in through a fresh service; the observer records every callback as {name, args...}. */
	private static InterpttService login(String userId, String pwd, List<Object[]> calls) {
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
		s.login("127.0.0.1:" + server.port(), "10001", userId, pwd);
		return s;
	}

	private static Object[] await(List<Object[]> calls, String name) throws InterruptedException {
		for(int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for(Object[] c: calls) {
				if(c[0].equals(name)) {
					return c;
				}
			}
			Thread.sleep(20);
		}
		fail(name + " not called");
		return null;
	}

	@Test
	public void textMessageReachesTheOtherUser() throws Exception {
		List<Object[]> alice = new CopyOnWriteArrayList<>(), bob = new CopyOnWriteArrayList<>();
		InterpttService a = login("10001", "alice123", alice);
		await(alice, "onSynced");
		login("10002", "bob12345", bob);
		await(bob, "onSynced");
		a.sendTextMessage(0, 10002, "hello bob");
		ChatMessageBean m = (ChatMessageBean) await(bob, "onMessageReceived")[1];
		assertEquals("hello bob", m.getContent());
		assertEquals(10001, (int) m.getFrom_id());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		List<Object[]> calls = new CopyOnWriteArrayList<>();
		login("10002", "wrong-pw", calls);
		assertEquals(ServerProto.Reject.RejectType.WrongUserPW, await(calls, "onRejected")[1]);
	}
}
