package com.belletor.stubserver;

import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.login;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.InterpttService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The replacement server driven by the client's service, handler and TLS connection (log in and refusal: LoginTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerTest {
	@Test
	public void textMessageReachesTheOtherUser() throws Exception {
		InterpttService a = login("10001", "alice123");
		List<Object[]> bob = new CopyOnWriteArrayList<>();
		login("10002", "bob12345", bob);
		a.sendTextMessage(0, 10002, "hello bob");
		ChatMessageBean m = (ChatMessageBean) await(bob, "onMessageReceived", 0)[1];
		assertEquals("hello bob", m.getContent());
		assertEquals(10001, (int) m.getFrom_id());
	}
}
