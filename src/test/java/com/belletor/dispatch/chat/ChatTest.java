/*
 * Tests chat end to end with two or three users logged in to the stub server. Each test opens
 * ChatActivity as a user would and checks the service's stored records and conversations alongside
 * the screen's rows. The screen isn't drawn, so rows() and row() lay out the RecyclerView by hand
 * before a row's view is read. Media goes in through pickFromAlbum, which drives the album
 * library's own screen, or through the result of the file picker. Every login is added to services
 * so the @After step can disconnect it.
 */
package com.belletor.dispatch.chat;

import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.login;
import static com.belletor.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belletor.dispatch.R;
import com.belletor.dispatch.app.UserDetail;
import com.belletor.dispatch.view.pulltorefreshview.PullToRefreshRecyclerView;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.InterpttService;
import com.yanzhenjie.album.app.album.AlbumActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.screen.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat jobs through ChatActivity, its rows, the service, the chat store and the replacement
 * server, with Alice (10001) and Bob (10002) logged in at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * These lists hold the recorded observer calls for users 10001 and 10002; a
	 * CopyOnWriteArrayList iterates a snapshot, so the loop over bCalls is fine while calls are
	 * still being added.
	 */
	private final List<Object[]> aCalls = new CopyOnWriteArrayList<>(), bCalls = new CopyOnWriteArrayList<>();
	private final List<InterpttService> services = new ArrayList<>();

	@After
	public void logOut() {
		for(InterpttService s: services) {
			s.disconnect();
		}
	}

	/** Logs in and waits for the offline messages: they come before the echo of a note to oneself. */
	static InterpttService settled(String user, String pwd, List<Object[]> calls) throws Exception {
		InterpttService s = login(user, pwd, calls);
		// nanoTime makes the mark unique, so a note left by an earlier test cannot satisfy the
		// wait.
		String mark = "in " + System.nanoTime();
		// Type 0 with the user's own id makes this a note to oneself.
		s.sendTextMessage(0, s.getMyUserId(), mark);
		until("offline messages in", () -> lastMessage(s, 0, s.getMyUserId()) != null && mark.equals(lastMessage(s, 0, s.getMyUserId()).getContent()));
		return s;
	}

	private InterpttService alice() throws Exception {
		InterpttService s = settled("10001", "alice123", aCalls);
		services.add(s);
		return s;
	}

	private InterpttService bob() throws Exception {
		InterpttService s = settled("10002", "bob12345", bCalls);
		services.add(s);
		return s;
	}

	/** The chat with (type, id) opened by the user of s, as the conversation list does. */
	static ChatActivity chat(InterpttService s, int type, int id) {
		s.talkto(type, id);
		bindForScreens(s);
		// The screen reads its conversation from conv_type and conv_id.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("conv_type", type).putExtra("conv_id", id);
		ChatActivity a = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static RecyclerView rows(Activity a) {
		RecyclerView rv = ((PullToRefreshRecyclerView) a.findViewById(R.id.content_lv)).getRecyclerView();
		// Measuring and laying out at 480 by 4000 pixels makes the RecyclerView create its view
		// holders; without it, findViewHolderForAdapterPosition returns null.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 4000);
		return rv;
	}

	/** The row at pos, scrolled to and laid out. */
	static View row(Activity a, int pos) {
		rows(a).scrollToPosition(pos);
		// Calling rows() again lays the list out after the scroll, so the holder for pos exists.
		return rows(a).findViewHolderForAdapterPosition(pos).itemView;
	}

	/** The view of the newest row, laid out. */
	static View last(Activity a) {
		return row(a, rows(a).getAdapter().getItemCount() - 1);
	}

	private static File file(String name, int size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		try(FileOutputStream o = new FileOutputStream(f)) {
			// The file is all zero bytes; only its name and length matter to the tests.
			o.write(new byte[size]);
		}
		return f;
	}

	static File jpeg(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		try(FileOutputStream o = new FileOutputStream(f)) {
			// This writes a real 40 by 30 JPEG at quality 90.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	/** Taps "more", then the album, and there ticks the files (put into the phone's media store first) and Done. */
	private static void pickFromAlbum(ChatActivity a, File... picked) throws Exception {
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		for(File f: picked) {
			Media.add(a, f);
		}
		a.findViewById(R.id.iv_send_more).performClick();
		a.findViewById(R.id.ll_album).performClick();
		// The album is built from the intent the chat screen started.
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		android.support.v7.widget.RecyclerView list = album.findViewById(com.yanzhenjie.album.R.id.recycler_view);
		until("the album lists them", () -> list.getAdapter().getItemCount() == picked.length + 1); // the camera tile first
		// Position 0 is the camera tile, so the picked files sit at 1 to picked.length; one file
		// gives 2 items in all.
		for(int i = 1; i <= picked.length; i++) {
			list.findViewHolderForAdapterPosition(i).itemView.findViewById(com.yanzhenjie.album.R.id.check_box).performClick();
		}
		((android.support.v7.widget.Toolbar) album.findViewById(com.yanzhenjie.album.R.id.toolbar)).getMenu().performIdentifierAction(com.yanzhenjie.album.R.id.album_menu_finish, 0);
		until("the album closes", album::isFinishing);
	}

	static ChatMessageBean lastMessage(InterpttService s, int type, int id) {
		// Takes the first record of a one-record page from offset 0, which the tests treat as the
		// newest; returns null for an empty chat.
		List<ChatMessageBean> l = s.loadDBRecords(type, id, 0, 1);
		return l.isEmpty() ? null : l.get(0);
	}

	@Test
	public void sentTextArrivesUnreadAndShowsInBothChats() throws Exception {
		InterpttService alice = alice(), bob = bob();
		ChatActivity a = chat(alice, 0, 10002);
		String text = "ferry at pier " + System.nanoTime();
		((EditText) a.findViewById(R.id.et_message)).setText(text);
		a.findViewById(R.id.iv_send).performClick();
		// 10002's conversation with 10001 must count the message as unread and hold it as the
		// latest message.
		until("Bob has it unread", () -> bob.getConversation(0, 10001).unreadMessageCount > 0
				&& text.equals(bob.getConversation(0, 10001).latestMsg.getContent()));
		assertTrue(bob.getShowConversations().contains(bob.getConversation(0, 10001)));
		// tv_content_msgto holds the text of the sender's own outgoing row.
		until("Alice's chat shows it", () -> text.equals(((TextView) last(a).findViewById(R.id.tv_content_msgto)).getText().toString()));

		ChatActivity b = chat(bob, 0, 10001);
		// 10002's newest row shows the text in its content view, and opening the chat must bring
		// the unread count to 0.
		assertEquals(text, ((TextView) last(b).findViewById(R.id.content)).getText().toString());
		assertEquals(0, bob.getConversation(0, 10001).unreadMessageCount);
	}

	@Test
	public void groupMessageIsFiledUnderTheGroupUnreadOnlyForOthers() throws Exception {
		InterpttService alice = alice(), bob = bob();
		String text = "all hands " + System.nanoTime();
		// Type 1 with id 1000 files the message under the group for both users.
		alice.sendTextMessage(1, 1000, text);
		until("Bob has it in the group", () -> lastMessage(bob, 1, 1000) != null && text.equals(lastMessage(bob, 1, 1000).getContent()));
		assertTrue(lastMessage(bob, 1, 1000).isUnread() && bob.getConversation(1, 1000).unreadMessageCount > 0);
		until("Alice has her own", () -> lastMessage(alice, 1, 1000) != null && text.equals(lastMessage(alice, 1, 1000).getContent()));
		// The sender's own copy must be stored as read.
		assertTrue(!lastMessage(alice, 1, 1000).isUnread());
	}

	@Test
	public void historyPagesInByPullingDown() throws Exception {
		InterpttService alice = alice(), bob = bob();
		String tag = " of " + System.nanoTime();
		// 55 messages are more than the first page of 50 holds.
		for(int i = 0; i < 55; i++) {
			alice.sendTextMessage(0, 10002, i + tag);
		}
		until("Bob has them", () -> lastMessage(bob, 0, 10001) != null && ("54" + tag).equals(lastMessage(bob, 0, 10001).getContent()));
		// total also counts messages between the two users left by earlier tests, so the page
		// sizes below depend on it.
		int total = bob.loadDBRecords(0, 10001, 0, 1000).size();
		ChatActivity b = chat(bob, 0, 10001);
		assertEquals(50, rows(b).getAdapter().getItemCount());
		PullToRefreshRecyclerView list = b.findViewById(R.id.content_lv);
		RecyclerView rv = rows(b);
		rv.scrollToPosition(0);
		// The list is laid out again at its real size with the first row at the top, so the drag
		// starts a pull-down.
		rv.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, list.getWidth(), list.getHeight());
		// The press lands at y 10, the drag goes down in steps of 50 to y 970, and the lift is at
		// 1000, which must start a refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for(int y = 20; y < 1000; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 1000, 0));
		assertTrue(list.isRefreshing());
		// Robolectric draws nothing, so the spinner's animation never ends by itself: end it
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		end.invoke(list.getChildAt(list.getChildAt(0) == rv ? 1 : 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!list.isRefreshing());
		// The pull loads the next 50 rows, capped at total, so there are 100 rows when total is at
		// least 100.
		assertEquals(Math.min(100, total), rows(b).getAdapter().getItemCount());
		// The oldest of the 55 sits 55 rows from the end: position 45 of 100 rows, or 0 when total
		// is 55.
		assertEquals("0" + tag, ((TextView) row(b, Math.min(100, total) - 55).findViewById(R.id.content)).getText().toString());
	}

	@Test
	public void pictureFromTheAlbumIsUploadedAndOpensFullScreenForTheOther() throws Exception {
		InterpttService alice = alice(), bob = bob();
		ChatActivity a = chat(alice, 0, 10002);
		File pic = jpeg("harbour.jpg");
		pickFromAlbum(a, pic);
		// This waits for the sender's first onMessageUpdated call.
		await(aCalls, "onMessageUpdated", 0);
		// 10002's newest message must carry content type 2.
		until("Bob has the picture", () -> lastMessage(bob, 0, 10001) != null && lastMessage(bob, 0, 10001).getContent_type() == 2);
		assertEquals(Integer.valueOf(100), lastMessage(alice, 0, 10002).getUploadProgress());
		// A server id above 0 marks the sender's row as echoed back by the server.
		until("the echo marks Alice's row sent", () -> lastMessage(alice, 0, 10002).getServer_id() > 0);
		List<ChatMessageBean> two = alice.loadDBRecords(0, 10002, 0, 2);
		// The echo must update the sender's row, not add a second row with the same content.
		assertTrue("no second row for the echo", two.size() < 2 || !two.get(0).getContent().equals(two.get(1).getContent()));

		ChatActivity b = chat(bob, 0, 10001);
		last(b).findViewById(R.id.image_message).performClick();
		Intent viewer = shadowOf(b).getNextStartedActivity();
		assertEquals(MyImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the picture bytes under image_content, and building it from that intent
		// must not throw.
		assertNotNull(viewer.getByteArrayExtra("image_content"));
		Robolectric.buildActivity(MyImageViewActivity.class, viewer).setup();
	}

	@Test
	public void videoAndFileAreDownloadedWithProgressAndOpenInAViewer() throws Exception {
		InterpttService alice = alice(), bob = bob();
		// 10002's chat is opened first, so the video and the file reach an open screen.
		ChatActivity b = chat(bob, 0, 10001);
		ChatActivity a = chat(alice, 0, 10002);
		File video = file("patrol.mp4", 300000);
		pickFromAlbum(a, video);
		until("Bob has the video", () -> lastMessage(bob, 0, 10001) != null && lastMessage(bob, 0, 10001).getContent_type() == 3);
		a.findViewById(R.id.iv_send_more).performClick();
		a.findViewById(R.id.ll_file).performClick();
		File doc = file("manifest.pdf", 200000);
		// Answers the file picker the screen started with the document's file Uri.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		// This waits until 10002's newest row is a received-file row.
		until("Bob's chat has the file", () -> rows(b).getAdapter().getItemViewType(rows(b).getAdapter().getItemCount() - 1) == ChatRecyclerAdapter.FROM_USER_FILE);

		int n = rows(b).getAdapter().getItemCount();
		// Row n-2 is the video and n-1 the file; the first tap on the video starts its download.
		row(b, n - 2).findViewById(R.id.image_message).performClick();
		// Offset 1 with count 1 picks the second newest record, which is the video.
		until("video downloaded", () -> bob.loadDBRecords(0, 10001, 1, 1).get(0).getDownloadProgress() == 100);
		row(b, n - 2).findViewById(R.id.image_message).performClick();
		Intent play = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());

		last(b).findViewById(R.id.image_message).performClick();
		until("file downloaded", () -> lastMessage(bob, 0, 10001).getDownloadProgress() == 100);
		// More than four onMessageUpdated calls show that progress came in steps and not only at
		// the end.
		int updates = 0;
		for(Object[] c: bCalls) {
			updates += c[0].equals("onMessageUpdated") ? 1 : 0;
		}
		assertTrue("progress reported", updates > 4);
		File got = new File(lastMessage(bob, 0, 10001).getLocal_file_path());
		// The downloaded copy must have the same length as the sent file.
		assertEquals(doc.length(), got.length());
		Intent open = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT).setDataAndType(Uri.fromFile(got), "application/pdf");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new android.content.pm.ActivityInfo();
		ri.activityInfo.packageName = "viewer";
		ri.activityInfo.name = "Viewer";
		// Registers a handler for the PDF view intent, so the tap finds an app to open the file
		// with.
		shadowOf(b.getPackageManager()).addResolveInfoForIntent(open, ri);
		last(b).findViewById(R.id.image_message).performClick();
		// The tap must start the viewer on the downloaded file's Uri.
		assertEquals(Uri.fromFile(got), shadowOf(b).getNextStartedActivity().getData());
	}

	@Test
	public void textRowsCopyOpenLinksAndAvatarsOpenUserDetail() throws Exception {
		InterpttService alice = alice(), bob = bob();
		alice.sendTextMessage(0, 10002, "www.example.org");
		until("Bob has it", () -> lastMessage(bob, 0, 10001) != null && "www.example.org".equals(lastMessage(bob, 0, 10001).getContent()));
		ChatActivity b = chat(bob, 0, 10001);
		View row = last(b);
		row.findViewById(R.id.content).performLongClick();
		ClipboardManager cm = (ClipboardManager) b.getSystemService(Activity.CLIPBOARD_SERVICE);
		// A long press copies the text to the clipboard and confirms with a toast.
		assertEquals("www.example.org", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(b.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
		row.findViewById(R.id.content).performClick();
		Intent browse = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.example.org", browse.getDataString());
		row.findViewById(R.id.tb_other_user_icon).performClick();
		Intent detail = shadowOf(b).getNextStartedActivity();
		assertEquals(UserDetail.class.getName(), detail.getComponent().getClassName());
		// The other user's avatar must open UserDetail for 10001.
		assertEquals(10001, detail.getIntExtra("user_id", 0));

		// The link's row, reused for a plain text, opens nothing.
		int n = rows(b).getAdapter().getItemCount();
		// n holds the row count from before this message.
		alice.sendTextMessage(0, 10002, "plain words");
		until("Bob's chat has it", () -> rows(b).getAdapter().getItemCount() == n + 1);
		RecyclerView.ViewHolder linkRow = rows(b).findViewHolderForAdapterPosition(n - 1);
		// Binds the link row's holder to position n, the plain message, the way a scroll would
		// reuse it.
		rows(b).getAdapter().bindViewHolder(linkRow, n);
		TextView plain = linkRow.itemView.findViewById(R.id.content);
		assertEquals("plain words", plain.getText().toString());
		// Drains the intents already started, so the check below only sees what the tap starts.
		while(shadowOf(b).getNextStartedActivity() != null) {
			// the permission requests of the start
		}
		plain.performClick();
		// Nothing may start, so the old link's click handling must not survive the rebinding.
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void messageSentWhileLoggedOutArrivesAtLogin() throws Exception {
		InterpttService alice = alice();
		String text = "while you were out " + System.nanoTime();
		// User 10003 has no login yet, so the message must wait for the next login.
		alice.sendTextMessage(0, 10003, text);
		// This waits for the sender's first onMessageReceived call before 10003 logs in.
		await(aCalls, "onMessageReceived", 0);
		List<Object[]> cCalls = new CopyOnWriteArrayList<>();
		// This uses login, not settled, since the offline message itself is under test.
		InterpttService carol = login("10003", "carol123", cCalls);
		services.add(carol);
		until("Carol has it", () -> lastMessage(carol, 0, 10001) != null && text.equals(lastMessage(carol, 0, 10001).getContent()));
		// A message delivered at login must count as unread.
		assertTrue(carol.getConversation(0, 10001).unreadMessageCount > 0);
	}

	@Test
	public void sendingIsRefusedWhenDisconnectedOrOver100MB() throws Exception {
		InterpttService alice = alice();
		ChatActivity a = chat(alice, 0, 10002);
		File big = new File(Environment.getExternalStorageDirectory(), "big.mp4");
		try(RandomAccessFile r = new RandomAccessFile(big, "rw")) {
			// 100 times 1024 times 1024 plus 1 makes the file 104857601 bytes, one byte over the
			// limit; setLength sizes it without writing the bytes.
			r.setLength(100L * 1024 * 1024 + 1);
		}
		// The count taken before the two refused attempts must be unchanged at the end.
		int stored = alice.loadDBRecords(0, 10002, 0, 1000).size();
		pickFromAlbum(a, big);
		// The size refusal comes as a toast with the limit appended.
		assertEquals(a.getString(R.string.cannot_send_file_bigger) + "100MB", ShadowToast.getTextOfLatestToast());
		alice.disconnect();
		// This waits for the disconnected state before the send is tried.
		until("disconnected", () -> alice.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED);
		((EditText) a.findViewById(R.id.et_message)).setText("lost");
		a.findViewById(R.id.iv_send).performClick();
		// Sending while disconnected must give this toast and store no row.
		assertEquals(a.getString(R.string.please_connect_server_app), ShadowToast.getTextOfLatestToast());
		assertEquals(stored, alice.loadDBRecords(0, 10002, 0, 1000).size());
	}
}
