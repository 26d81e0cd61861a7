/*
 * Drives ShareRecvActivity under Robolectric with a share intent from Alice, picks the
 * conversation with Bob in its list, and checks that the activity finishes and starts ChatActivity
 * for conversation 10002. Both users log in before each test and disconnect after it, so Bob's
 * live service can be polled for what arrived. Refused shares are confirmed instead by the
 * cannot_send toast and by Alice's stored record count for the conversation staying the same.
 */
package com.belletor.dispatch.chat;

import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.until;
import static com.belletor.dispatch.chat.ChatTest.jpeg;
import static com.belletor.dispatch.chat.ChatTest.lastMessage;
import static com.belletor.dispatch.chat.ChatTest.settled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.belletor.dispatch.R;
import com.belletor.dispatch.app.ShareRecvActivity;
import com.belletor.pttlib.model.MyConversation;
import com.belletor.pttlib.service.InterpttService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sharing from another app: ShareRecvActivity sends to the picked conversation and opens its chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRecvTest {
	private InterpttService alice, bob;

	@Before
	public void logIn() throws Exception {
		alice = settled("10001", "alice123", new CopyOnWriteArrayList<>());
		bob = settled("10002", "bob12345", new CopyOnWriteArrayList<>());
	}

	@After
	public void logOut() {
		alice.disconnect();
		bob.disconnect();
	}

	/** Shares the intent from Alice to Bob and checks that the chat with Bob opens. */
	private void shareToBob(Intent share) throws Exception {
		// The service is bound for screens before the activity is built, so the conversation list
		// is filled from Alice's service.
		bindForScreens(alice);
		// Setting the class makes the share an explicit intent for ShareRecvActivity while keeping
		// its action, type and extras.
		share.setClass(RuntimeEnvironment.getApplication(), ShareRecvActivity.class);
		ShareRecvActivity s = Robolectric.buildActivity(ShareRecvActivity.class, share).setup().get();
		ListView lv = s.findViewById(R.id.lv_share_conv);
		int pos = 0;
		// Scans the adapter for the conversation of type 0 and id 10002, the same pair
		// loadDBRecords is called with below; the position found is what the click passes.
		while(!(((MyConversation) lv.getAdapter().getItem(pos)).convType == 0 && ((MyConversation) lv.getAdapter().getItem(pos)).convId == 10002)) {
			pos++;
		}
		// A null view is enough here: the list's item click listener is given the position and id,
		// both pos.
		lv.performItemClick(null, pos, pos);
		// The activity finishes on the pick itself, even for shares that are refused afterwards.
		assertTrue(s.isFinishing());
		// Lets 300 ms of main-looper work run, so whatever is posted after the pick has started
		// the chat before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent chat = shadowOf(s).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(10002, chat.getIntExtra("conv_id", 0));
	}

	@Test
	public void sharedTextIsSentToThePickedConversation() throws Exception {
		// nanoTime makes the text unique, so a message left by an earlier test cannot satisfy the
		// wait.
		String text = "shared note " + System.nanoTime();
		shareToBob(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
		until("Bob has the text", () -> lastMessage(bob, 0, 10001) != null && text.equals(lastMessage(bob, 0, 10001).getContent()));
	}

	@Test
	public void sharedPictureIsUploadedAndSent() throws Exception {
		Uri pic = Uri.fromFile(jpeg("shared.jpg"));
		shareToBob(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, pic));
		// The test expects the picture as content type 2 with a non-empty thumbnail, which shows
		// the upload went through.
		until("Bob has the picture", () -> lastMessage(bob, 0, 10001) != null && lastMessage(bob, 0, 10001).getContent_type() == 2
				&& lastMessage(bob, 0, 10001).getThumbnail().length > 0);
	}

	/** Refused: a file inside the app's data, a picture the decoder can't read (decoded for real, as on the screen), a share of no files. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sharesThatCannotBeSentAreRefused() throws Exception {
		// A file under the application's own data directory; sharing it must be refused.
		File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "secret.jpg");
		own.getParentFile().mkdirs();
		new FileOutputStream(own).close();
		// Alice's stored records for Bob's conversation before the three refusals; the last
		// assertion compares against this count.
		int before = alice.loadDBRecords(0, 10002, 0, 1000).size();
		shareToBob(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cannot_send), ShadowToast.getTextOfLatestToast());
		// Clearing the toasts makes each of the three assertions see the toast of its own share.
		ShadowToast.reset();
		File notAPicture = File.createTempFile("notes", ".jpg");
		Files.write(notAPicture.toPath(), "no picture".getBytes());
		shareToBob(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notAPicture)));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cannot_send), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		shareToBob(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cannot_send), ShadowToast.getTextOfLatestToast());
		// None of the refused shares stored a record in Alice's conversation with Bob.
		assertEquals(before, alice.loadDBRecords(0, 10002, 0, 1000).size());
	}
}
