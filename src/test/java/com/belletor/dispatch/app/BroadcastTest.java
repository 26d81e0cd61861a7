package com.belletor.dispatch.app;

import static android.os.Looper.getMainLooper;
import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.login;
import static com.belletor.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.belletor.dispatch.R;
import com.belletor.dispatch.chat.ChatActivity;
import com.belletor.pttlib.service.InterpttService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Alice broadcasts to her talk target, Patrol, whose chat Bob has open, through the real screens, services and replacement server;
 * the camera and recorder are Robolectric's, the bytes written to the recording stand for the encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
	private static final byte[] FRAMES = "recorded frames".getBytes();
	private final List<Object[]> bobCalls = new CopyOnWriteArrayList<>();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private InterpttService alice, bob;
	private ChatActivity bobChat;
	private BroadcastVideo cast;
	private String url;

	@Before
	public void aliceStartsCasting() throws Exception {
		alice = login("10001", "alice123");
		bob = login("10002", "bob12345", bobCalls);
		alice.talkto(1, 1001);
		bobChat = chat(bob);
		bindForScreens(alice);
		cast = Robolectric.buildActivity(BroadcastVideo.class).setup().get();
		await(bobCalls, "onCastingChanged", 0);
		// One frame attaches the screens; later frames are slow here, so the chat is laid out by hand.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
		ShadowChoreographer.setFrameDelay(Duration.ofMinutes(1));
		url = bob.getConversation(1, 1001).castings.get(10001).castingUrl;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Files.write(cast.getExternalFilesDir(Environment.DIRECTORY_MOVIES).listFiles()[0].toPath(), FRAMES);
	}

	@After
	public void logOut() {
		alice.disconnect();
		bob.disconnect();
	}

	private static ChatActivity chat(InterpttService s) {
		bindForScreens(s);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("conv_type", 1).putExtra("conv_id", 1001);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		shadowOf(getMainLooper()).idle();
		lay(chat.getWindow().getDecorView());
		return chat;
	}

	@Test
	public void watcherSeesTheCastInItsList() throws Exception {
		assertEquals(View.VISIBLE, bobChat.findViewById(R.id.iv_cast_lcd).getVisibility());
		assertEquals("Alice is broadcasting", ((TextView) bobChat.findViewById(R.id.tv_caster)).getText().toString());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		until("the recording on the streaming host", () -> Arrays.equals(FRAMES, get(url)));
		bobChat.findViewById(R.id.ll_video_playing_title).performClick();
		lay(bobChat.getWindow().getDecorView());
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
	}

	private static <V extends View> V lay(V rv) {
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 800);
		return rv;
	}

	private static byte[] get(String url) {
		try(InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		} catch(Exception e) {
			return null;
		}
	}
}
