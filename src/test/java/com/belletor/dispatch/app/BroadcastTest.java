/*
 * Logs Alice and Bob in, opens both chat screens on conversation 1/1001, starts Alice's broadcast
 * screen from her chat and waits until Bob's observer reports the cast so its URL can be read. The
 * first test checks Bob's live view: indicator, caster name, the recording served at the URL,
 * playback through one shadow media player and the full-screen mode with its exit. The second
 * stops the cast and checks that Bob's live list empties and that both chats end with a
 * recorded-video row, which Alice opens at once and Bob only after it downloads.
 */
package com.belletor.dispatch.app;

import static android.os.Looper.getMainLooper;
import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.login;
import static com.belletor.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belletor.dispatch.R;
import com.belletor.dispatch.chat.ChatActivity;
import com.belletor.dispatch.giraffeplayer2.VideoView;
import com.belletor.dispatch.view.pulltorefreshview.PullToRefreshRecyclerView;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.LibCommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Alice broadcasts from her Patrol chat to Bob's, through the real screens, services and replacement server;
 * the camera and recorder are Robolectric's, the bytes written to the recording stand for the encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
	/**
	 * Bytes written into the cast file; both the streaming URL and Bob's downloaded row must
	 * return exactly these.
	 */
	private static final byte[] FRAMES = "recorded frames".getBytes();
	/**
	 * A copy-on-write list, so await can iterate it while callbacks are being appended.
	 */
	private final List<Object[]> bobCalls = new CopyOnWriteArrayList<>();
	/**
	 * Filled by the create listener with every media player made after setUp; the tests expect
	 * exactly one.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private InterpttService alice, bob;
	private ChatActivity aliceChat, bobChat;
	private BroadcastVideo cast;
	private String url;

	@Before
	public void aliceStartsCasting() throws Exception {
		alice = login("10001", "alice123");
		bob = login("10002", "bob12345", bobCalls);
		// Selects conversation type 1, id 1001 for Alice, matching the extras that both chat
		// screens are opened with.
		alice.talkto(1, 1001);
		bobChat = chat(bob);
		aliceChat = chat(alice);
		// The click only records an intent to start BroadcastVideo; the test builds that activity
		// itself from the recorded intent.
		aliceChat.findViewById(R.id.ll_broadcast).performClick();
		cast = Robolectric.buildActivity(BroadcastVideo.class, shadowOf(aliceChat).getNextStartedActivity()).setup().get();
		// Bob's first casting callback means his conversation now holds Alice's casting under her
		// id 10001.
		await(bobCalls, "onCastingChanged", 0);
		url = bob.getConversation(1, 1001).castings.get(10001).castingUrl;
		// Registers the URL as 60 seconds of media with no preparation delay, so a shadow player
		// can start on it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Puts FRAMES into the recording file that the broadcast screen created in the app
		// directory, found by its cast_ prefix.
		Files.write(new File(LibCommonUtil.getAppDir()).listFiles((dir, name) -> name.startsWith("cast_"))[0].toPath(), FRAMES);
	}

	@After
	public void logOut() {
		alice.disconnect();
		bob.disconnect();
	}

	private static ChatActivity chat(InterpttService s) {
		// bindForScreens replaces the binding, so each chat has to be set up right after its own
		// service is bound.
		bindForScreens(s);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("conv_type", 1).putExtra("conv_id", 1001);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		// Runs the main looper so work posted while binding and loading the chat is done before
		// the screen is used.
		shadowOf(getMainLooper()).idle();
		return chat;
	}

	@Test
	public void watcherSeesThePlayingCastAndItsFullWindow() throws Exception {
		assertEquals(View.VISIBLE, bobChat.findViewById(R.id.iv_cast_lcd).getVisibility());
		assertEquals("Alice is broadcasting", ((TextView) bobChat.findViewById(R.id.tv_caster)).getText().toString());
		// Advances the main looper's clock by 10 seconds, running any delayed tasks due in that
		// time, before polling the URL.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		// get returns null while the URL fails, so this keeps polling until the host serves
		// exactly FRAMES.
		until("the recording on the streaming host", () -> Arrays.equals(FRAMES, get(url)));
		bobChat.findViewById(R.id.ll_video_playing_title).performClick();
		RecyclerView list = lay(bobChat.findViewById(R.id.rv_castings));
		// Exactly one player must exist and have started, with no further click on the row.
		until("playing", () -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
		VideoView video = list.getChildAt(0).findViewById(R.id.video_view);
		// Clicking the video view's first child switches the player to display model 1; back
		// returns it to 0 and leaves the list visible.
		video.getChildAt(0).performClick();
		assertEquals(1, video.getPlayer().getDisplayModel());
		bobChat.onBackPressed();
		assertEquals(0, video.getPlayer().getDisplayModel());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void stoppedCastEmptiesTheListAndLeavesARecordedRowOnBothSides() throws Exception {
		bobChat.findViewById(R.id.ll_video_playing_title).performClick();
		lay(bobChat.findViewById(R.id.rv_castings));
		until("playing", () -> players.size() == 1);
		// Alice stops from the broadcast screen built in setUp.
		cast.findViewById(R.id.btn_broadcast_stop).performClick();
		// A GONE list and an INVISIBLE indicator are the watcher's state once no cast is live.
		until("list emptied", () -> bobChat.findViewById(R.id.rv_castings).getVisibility() == View.GONE
				&& bobChat.findViewById(R.id.iv_cast_lcd).getVisibility() == View.INVISIBLE);
		until("alice's row", () -> castRow(aliceChat) != null);
		// Drops the activity starts recorded so far, so the next check sees only the one this row
		// click makes.
		shadowOf(aliceChat).clearNextStartedActivities();
		castRow(aliceChat).findViewById(R.id.image_message).performClick();
		assertEquals("video/*", shadowOf(aliceChat).getNextStartedActivity().getType());
		until("bob's row", () -> castRow(bobChat) != null);
		castRow(bobChat).findViewById(R.id.image_message).performClick();
		// Bob's recording is not yet local, so his first click opens nothing; the row's download
		// icon hides once the file is fetched.
		assertNull(shadowOf(bobChat).getNextStartedActivity());
		until("downloaded", () -> castRow(bobChat).findViewById(R.id.iv_download).getVisibility() == View.INVISIBLE);
		castRow(bobChat).findViewById(R.id.image_message).performClick();
		Intent view = shadowOf(bobChat).getNextStartedActivity();
		assertEquals("video/*", view.getType());
		// Left open: closing a provider's file descriptor needs java.io opened to Robolectric on JDK 17.
		assertArrayEquals(FRAMES, bobChat.getContentResolver().openInputStream(view.getData()).readAllBytes());
	}

	private static RecyclerView lay(RecyclerView rv) {
		// A fixed 480 by 800 measure and layout makes the RecyclerView create and bind rows that
		// can then be found and clicked.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 800);
		return rv;
	}

	/** The newest row if it is a recorded broadcast. */
	private static View castRow(ChatActivity chat) {
		shadowOf(getMainLooper()).idle();
		RecyclerView rv = ((PullToRefreshRecyclerView) chat.findViewById(R.id.content_lv)).getRecyclerView();
		// Scrolling to the last position before layout makes the newest row one of the views
		// created, so it can be looked up.
		rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
		RecyclerView.ViewHolder row = lay(rv).findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1);
		// Only rows with a play icon count; a null result makes until keep polling.
		return row == null || row.itemView.findViewById(R.id.iv_play_video) == null ? null : row.itemView;
	}

	private static byte[] get(String url) {
		try(InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		} catch(Exception e) {
			// Any exception yields null, which Arrays.equals never matches with FRAMES.
			return null;
		}
	}
}
