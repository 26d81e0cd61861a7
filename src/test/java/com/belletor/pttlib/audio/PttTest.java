/*
 * Runs push-to-talk from Alice to Bob in group 1001 and checks mic states, talk callbacks, tones,
 * stored voice records and what Bob's AudioTracks played. The microphone is replaced by Voice
 * sources, one per AudioRecord, paced at 8000 samples a second and counted in spoken; every
 * AudioTrack write lands in speaker, and heard() measures it in 20 ms frames. Alice's finger is
 * simulated on MainActivity through touch(), which builds the screen on first use. The talk()
 * helper reads callback indices 1 and 2, so callers clear both call logs before a second talk.
 */
package com.belletor.pttlib.audio;

import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.login;
import static com.belletor.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belletor.dispatch.R;
import com.belletor.dispatch.app.MainActivity;
import com.belletor.dispatch.chat.ChatActivity;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.InterpttService.MicState;
import com.belletor.pttlib.service.InterpttService.PRESS_TYPE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * Push to talk between Alice (A) and Bob (B) in group 1001 through the real services, audio classes, native
 * libraries and replacement server; the microphone is a speech-like tone, the speaker what AudioTracks got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmAudioTrack.class)
public class PttTest {
	/**
	 * Callback logs for Alice and Bob, filled by login and searched by name and index with await.
	 */
	private final List<Object[]> ca = new CopyOnWriteArrayList<>();
	private final List<Object[]> cb = new CopyOnWriteArrayList<>();
	/**
	 * Every byte any AudioTrack received; audio threads write it while the test reads, so both
	 * sides synchronize on it.
	 */
	private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
	/**
	 * Samples handed out by all microphone sources since the last reset, the yardstick for how
	 * much Bob should have played.
	 */
	private final AtomicLong spoken = new AtomicLong();
	/**
	 * Scales the speech-like signal; tone switches every Voice to a steady 600 Hz sine of peak
	 * 8225.
	 */
	private volatile double loudness = 1;
	private volatile boolean tone;
	private InterpttService a;
	private InterpttService b;
	/**
	 * Built lazily by touch() and torn down in tearDown only if a test used it.
	 */
	private ActivityController<MainActivity> screen;

	/** A tone of 300 and 600 Hz swelling four times a second, given at the pace of a real microphone. */
	private final class Voice implements ShadowAudioRecord.AudioRecordSource {
		private final long start = System.nanoTime();
		/**
		 * Sample counter that carries on across reads, so the waveform stays continuous from one
		 * buffer to the next.
		 */
		private long n;

		@Override
		public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
			for(int i = 0; i < len; i++, n++) {
				double t = n / 8000.0;
				// 600πt is 300 Hz and 1200πt is 600 Hz; the 8πt term swells the sum between 0.2
				// and 1.0 of its level, four times a second.
				buf[off + i] = (short) (tone ? 8225 * Math.sin(1200 * Math.PI * t) : loudness * 6000
						* (0.6 + 0.4 * Math.sin(8 * Math.PI * t)) * (Math.sin(600 * Math.PI * t) + 0.5 * Math.sin(1200 * Math.PI * t)));
			}
			spoken.addAndGet(len);
			// Each sample is worth 125,000 ns; after 160 samples the read parks until 20 ms after
			// start, so a fast caller is held to real time.
			LockSupport.parkNanos(start + n * 125_000 - System.nanoTime());
			return len;
		}
	}

	/** A microphone that another app holds while busy is set: it does not start; else it gives the voice. */
	@Implements(AudioRecord.class)
	public static class BusyMic {
		/**
		 * Static because Robolectric creates the shadow instances itself; the test sets both
		 * fields before the first touch.
		 */
		static volatile boolean busy;
		static volatile ShadowAudioRecord.AudioRecordSource voice;

		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			// Returns the byte size of 20 ms of 16-bit samples; at 8000 Hz that is 8000 / 50 * 2 =
			// 320.
			return rate / 50 * 2;
		}

		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			// A negative result makes the recording fail to start while busy is set.
			return busy ? -1 : 0;
		}

		@Implementation
		protected int native_read_in_short_array(short[] buf, int off, int len, boolean blocking) {
			return voice.readInShortArray(buf, off, len, blocking);
		}
	}

	@Before
	public void setUp() throws Exception {
		// One Voice per AudioRecord gives each recording its own clock; weak keys let released
		// records drop out of the map.
		Map<AudioRecord, Voice> mics = Collections.synchronizedMap(new WeakHashMap<>());
		ShadowAudioRecord.setSourceProvider(r -> mics.computeIfAbsent(r, k -> new Voice()));
		// Collects every buffer the AudioTracks are handed, for heard() to measure.
		ShadowAudioTrack.addAudioDataListener((t, d, f) -> {
			synchronized(speaker) {
				speaker.write(d, 0, d.length);
			}
		});
		a = login("10001", "alice123", ca);
		b = login("10002", "bob12345", cb);
		// Alice's talk target is conversation type 1, id 1001, the pair the voice records are
		// later loaded by.
		a.talkto(1, 1001);
	}

	@After
	public void tearDown() {
		if(screen != null) {
			screen.pause().stop().destroy();
		}
		if(!b.getVoiceOn()) { // the settings outlive the test
			b.toggleVoiceOn();
		}
		a.disconnect();
		b.disconnect();
	}

	/**
	 * The MicState is the second argument of the onMicStateChanged call at index n in the given
	 * log.
	 */
	private MicState mic(List<Object[]> calls, int n) throws InterruptedException {
		return (MicState) await(calls, "onMicStateChanged", n)[1];
	}

	/** {samples the speakers got, 20 ms frames of them louder than RMS 150, frames, RMS, samples at full scale}. */
	private int[] heard() {
		byte[] d;
		synchronized(speaker) {
			d = speaker.toByteArray();
		}
		int loud = 0;
		int full = 0;
		double all = 0;
		// Only whole 320-byte frames (160 samples, 20 ms at 8000 Hz) are measured; a trailing
		// partial frame counts only in the sample total.
		for(int f = 0; f + 320 <= d.length; f += 320) {
			double e = 0;
			for(int i = f; i < f + 320; i += 2) {
				// Rebuilds a little-endian 16-bit sample: the low byte is masked, the high byte
				// keeps its sign through the shift and cast.
				double v = (short) ((d[i] & 0xff) | (d[i + 1] << 8));
				e += v * v;
				// Counts samples at 32767 or -32768, the clipped ones.
				full += Math.abs(v) >= Short.MAX_VALUE ? 1 : 0;
			}
			// A frame is loud when its mean square over 160 samples beats 150² = 22500, that is
			// RMS above 150.
			loud += e / 160 > 150 * 150 ? 1 : 0;
			all += e;
		}
		// Math.max keeps the RMS at 0 rather than dividing by zero when nothing was played.
		return new int[]{d.length / 2, loud, d.length / 320, (int) Math.sqrt(all / Math.max(1, d.length / 2)), full};
	}

	/** Alice's finger goes down on (or up from) a PTT button of her main screen. */
	private void touch(int id, int action) {
		// First touch grants the microphone and storage permissions, binds the service for screens
		// and builds MainActivity.
		if(screen == null) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			bindForScreens(a);
			screen = Robolectric.buildActivity(MainActivity.class).setup();
		}
		View v = screen.get().findViewById(id);
		// The event lands at the view's centre, so the button's own touch handling sees a press
		// inside it.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
	}

	/** A holds the PTT button for ms, talking to the group, and lets go; B has seen the talk start and end. */
	private void talk(long ms) throws Exception {
		touch(R.id.fl_ptt, MotionEvent.ACTION_DOWN);
		// Expects a fresh log: index 0 is taken by the applying state, 1 by talking, 2 by ready
		// after the release.
		assertEquals(MicState.MIC_TALKING, mic(ca, 1));
		await(cb, "onTalkingChanged", 0);
		Thread.sleep(ms);
		touch(R.id.fl_ptt, MotionEvent.ACTION_UP);
		assertEquals(MicState.MIC_READY, mic(ca, 2));
		await(cb, "onTalkingChanged", 1);
	}

	private ChatMessageBean voiceRecord(InterpttService s) throws InterruptedException {
		until("a voice record", () -> !s.loadDBRecords(1, 1001, 0, 10).isEmpty());
		// The newest record of the group is checked to be content type 1, the type the voice tests
		// expect.
		ChatMessageBean m = s.loadDBRecords(1, 1001, 0, 10).get(0);
		assertEquals(1, (int) m.getContent_type());
		return m;
	}

	@Test
	public void groupHearsTheTalker() throws Exception {
		touch(R.id.fl_ptt, MotionEvent.ACTION_DOWN);
		assertEquals(MicState.MIC_APPLYING, mic(ca, 0));
		assertEquals(MicState.MIC_TALKING, mic(ca, 1));
		// One second of main-looper time drives the talk timer to its first tick, which carries 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, await(ca, "onTalkingTimerTick", 0)[1]);
		await(cb, "onTalkingChanged", 0);
		assertEquals("Alice", b.getCurrentVoiceTalker());
		assertEquals("Alice", b.getHistoryTalker0());
		await(ca, "onNewVolumeData", 0);
		await(cb, "onNewVolumeData", 0);
		Thread.sleep(1500);
		touch(R.id.fl_ptt, MotionEvent.ACTION_UP);
		assertEquals(MicState.MIC_READY, mic(ca, 2));
		await(ca, "onTalkingTimerCanceled", 0);
		await(cb, "onTalkingChanged", 1);
		assertEquals(null, b.getCurrentVoiceTalker());
		assertEquals(MicState.MIC_READY, b.getMicState());
		// Five tones are expected in all: begin and end on both sides, plus the tone Bob hears for
		// Alice coming online.
		until("begin and end tones on both sides, A's online tone for B", () -> ShadowToneGenerator.getPlayedTones().size() == 5);
		// 2 * 960 samples is a 240 ms margin at 8000 Hz, applied both ways between what was spoken
		// and what was played.
		until("B played what A said", () -> heard()[0] >= spoken.get() - 2 * 960);
		int[] h = heard();
		assertTrue(h[0] + " of " + spoken, h[0] <= spoken.get() + 2 * 960);
		// More than four fifths of the frames must be loud; with 100 frames that means at least
		// 81.
		assertTrue(h[1] + " loud of " + h[2], h[1] > h[2] * 4 / 5);
	}

	@Test
	public void talksAreKeptAsVoiceMessagesThatPlayBack() throws Exception {
		talk(1000);
		voiceRecord(a);
		ChatMessageBean m = voiceRecord(b);
		// Waits for the live talk to be heard and to run out, then empties the speaker so only the
		// playback is measured.
		until("heard", () -> heard()[1] > 0);
		Thread.sleep(500);
		synchronized(speaker) {
			speaker.reset();
		}
		b.playback(m, 1, 1001, 7);
		// The fifth argument of onPlaybackChanged tells whether playback is on: it starts, then
		// ends by itself.
		assertEquals(true, await(cb, "onPlaybackChanged", 0)[4]);
		assertEquals(false, await(cb, "onPlaybackChanged", 1)[4]);
		int[] h = heard();
		assertTrue(h[0] + " of " + spoken, Math.abs(h[0] - spoken.get()) <= 2 * 960);
		assertTrue(h[1] + " loud of " + h[2], h[1] > h[2] * 4 / 5);
		b.playback(m, 1, 1001, 7);
		b.stopPlayback();
		// Indices 0 and 1 belong to the first playback, so index 3 is the end of the second,
		// stopped by stopPlayback.
		assertEquals(false, await(cb, "onPlaybackChanged", 3)[4]);
	}

	/** A quiet talk, then a 600 Hz tone at -12 dBFS: B hears the tone at a speaking level, unclipped (A's AGC lives on). */
	@Test
	public void talksInARowKeepTheirLevel() throws Exception {
		// The first pass is a quiet talk at 5 % of the speech level; the second pass sends the
		// tone.
		loudness = 0.05;
		for(int i = 0; i < 2; i++) {
			tone = i == 1;
			spoken.set(0);
			synchronized(speaker) {
				speaker.reset();
			}
			talk(tone ? 1500 : 3000);
			until("B played what A said", () -> heard()[0] >= spoken.get() - 2 * 960);
			// Clearing both logs lets the next talk() find its mic states at indices 1 and 2
			// again.
			ca.clear();
			cb.clear();
		}
		int[] h = heard();
		// The RMS of a sine with peak 8225 is 8225 / √2 ≈ 5816, so the accepted RMS lies between
		// about 1454 and 11632.
		double said = 8225 / Math.sqrt(2);
		assertEquals("samples at full scale", 0, h[4]);
		assertTrue("RMS " + h[3], h[3] > said / 4 && h[3] < said * 2);
	}

	/** With voice off, what B hears goes to the T3 hand microphone he connected, frame by frame, not to the speaker. */
	@Test
	public void voiceOffGoesToTheT3() throws Exception {
		List<byte[]> frames = new CopyOnWriteArrayList<>();
		BluetoothDevice t3 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		// When the app connects, the fake device offers the T3 service with a writable transmit
		// characteristic and reports itself connected.
		shadowOf(t3).setGattConnectionInterceptor(g -> {
			BluetoothGattService s = new BluetoothGattService(LibConstants.T3_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			s.addCharacteristic(new BluetoothGattCharacteristic(LibConstants.T3_TX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
			shadowOf(g).addDiscoverableService(s);
			shadowOf(t3).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		});
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		b.connectHandmic(t3);
		until("a T3", () -> b.getIsT3());
		BluetoothGatt g = shadowOf(t3).getBluetoothGatts().get(0);
		final BluetoothGattCallback app = shadowOf(g).getGattCallback();
		// Wraps the app's GATT callback so each written value is recorded, then forwarded so the
		// app still sees the write complete.
		shadowOf(g).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
				frames.add(c.getValue());
				app.onCharacteristicWrite(gatt, c, status);
			}
		});
		// Turns Bob's voice off; tearDown turns it back on because the setting outlives the test.
		b.toggleVoiceOn();
		talk(1000);
		// Each recorded frame is counted as 160 samples of what Alice said, within the usual 240
		// ms margin.
		until("the T3 got what A said", () -> frames.size() * 160 >= spoken.get() - 2 * 960);
		assertEquals(30, frames.get(0).length);
		// No loud frame reached the speaker while the T3 took the voice.
		assertEquals(0, heard()[1]);
	}

	/** A talk fails while another app holds the microphone (a toast says why); the next talk, with it free, is heard. */
	@Test
	@Config(shadows = {ShadowPcmAudioTrack.class, BusyMic.class})
	public void talkAfterABusyMicrophoneIsHeard() throws Exception {
		// The busy shadow reads from its own Voice, set before the first press so the second talk
		// has a source.
		BusyMic.voice = new Voice();
		BusyMic.busy = true;
		touch(R.id.fl_ptt, MotionEvent.ACTION_DOWN);
		assertEquals(MicState.MIC_TALKING, mic(ca, 1));
		// With the start refused, the mic reaches talking and then drops straight back to ready.
		assertEquals(MicState.MIC_READY, mic(ca, 2));
		until("the toast", () -> a.getString(R.string.need_mic_permission).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		touch(R.id.fl_ptt, MotionEvent.ACTION_UP);
		await(cb, "onTalkingChanged", 1);
		// Frees the microphone and clears the logs so the following talk() starts from fresh
		// indices.
		BusyMic.busy = false;
		ca.clear();
		cb.clear();
		talk(1000);
		until("B heard A", () -> heard()[1] > 0);
	}

	@Test
	public void voiceIsSilentDuringAPhoneCall() throws Exception {
		// Bob's phone is off hook; his output still runs for the whole talk but must stay silent.
		shadowOf(b.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		talk(1000);
		until("B played the talk", () -> heard()[0] >= spoken.get() - 2 * 960);
		assertEquals(0, heard()[1]);
	}

	@Test
	public void urgentPressTakesTheMic() throws Exception {
		// Bob holds the mic first with a reserved press, so Alice's urgent press has to take it
		// from him.
		b.userPressDown(PRESS_TYPE.PRESS_Reserved);
		assertEquals(MicState.MIC_TALKING, mic(cb, 1));
		touch(R.id.iv_ptt_urgent, MotionEvent.ACTION_DOWN);
		assertEquals(MicState.MIC_TALKING, mic(ca, 1));
		// Bob's mic drops back to ready once Alice's urgent talk begins.
		assertEquals(MicState.MIC_READY, mic(cb, 2));
		assertEquals(PRESS_TYPE.PRESS_Urgent, a.getPressType());
		touch(R.id.iv_ptt_urgent, MotionEvent.ACTION_UP);
		assertEquals(MicState.MIC_READY, mic(ca, 2));
	}

	@Test
	public void hardwarePttKeyTalks() throws Exception {
		// F1 is made the PTT key before the screen is built, so MainActivity sees it as the talk
		// key.
		a.setPttKeycode(KeyEvent.KEYCODE_F1);
		bindForScreens(a);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
		assertEquals(MicState.MIC_TALKING, mic(ca, 1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After one second of looper time the talk timer reads 00:01 on the screen.
		assertEquals("00:01", ((TextView) c.get().findViewById(R.id.tv_ptt_timer)).getText().toString());
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1));
		assertEquals(MicState.MIC_READY, mic(ca, 2));
		c.pause().stop().destroy();
	}

	@Test
	public void voiceOffPlaysNothing() throws Exception {
		b.toggleVoiceOn();
		// The toggle callback's second argument reports the voice setting, now off.
		assertEquals(false, await(cb, "onVoiceToggleChanged", 0)[1]);
		talk(1000);
		voiceRecord(b);
		// Waits until Bob's output has played samples, so the silence check is not made before
		// playback ran.
		until("B's output ran", () -> heard()[0] > 0);
		assertEquals(0, heard()[1]);
	}

	@Test
	public void blockedConversationIsNotPlayed() throws Exception {
		b.blockVoice(1, 1001, true);
		await(cb, "onBlockVoiceChanged", 0);
		// The finally unblocks the group so the block does not carry into later tests.
		try {
			talk(1000);
			voiceRecord(b);
			Thread.sleep(500);
			// Frames that pass the talk's notice (UDP against TCP) are not yet known as the blocked group's: a few
			// may play, against some 50 loud frames of a second's talk heard.
			assertTrue(heard()[1] < 15);
		} finally {
			b.blockVoice(1, 1001, false);
			await(cb, "onBlockVoiceChanged", 1);
		}
	}

	@Test
	public void forceListenGroupRefusesTheBlock() throws Exception {
		// Alice turns on force listen for the group; Bob's side learns of it through the server.
		a.setGroupForceListen(1001, true);
		try {
			until("force listen", () -> b.getGroup(1001).bForceListen);
			bindForScreens(b);
			Intent in = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
					.putExtra("conv_type", 1).putExtra("conv_id", 1001);
			ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, in).setup();
			// Clicking this bar button tries to block the conversation, which force listen must
			// refuse with a toast.
			c.get().findViewById(R.id.iv_bar_left_inner).performClick();
			assertEquals(c.get().getString(R.string.force_listen), ShadowToast.getTextOfLatestToast());
			assertFalse(b.getConversation(1, 1001).blockVoice);
			c.pause().stop().destroy();
		} finally {
			// Turns force listen off again and waits until Bob's group reflects it, so later tests
			// start unforced.
			a.setGroupForceListen(1001, false);
			until("listen freely", () -> !b.getGroup(1001).bForceListen);
		}
	}

	@Test
	public void talkStopsAtTheLimit() throws Exception {
		touch(R.id.fl_ptt, MotionEvent.ACTION_DOWN);
		assertEquals(MicState.MIC_TALKING, mic(ca, 1));
		// Idles the main looper for the full talk limit, in seconds, without releasing the button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LibConstants.MAX_TALKING_TIME));
		assertEquals(MicState.MIC_READY, mic(ca, 2));
		// The tick at index MAX_TALKING_TIME - 1 carries MAX_TALKING_TIME, the last second before
		// the talk is stopped.
		assertEquals(LibConstants.MAX_TALKING_TIME, await(ca, "onTalkingTimerTick", LibConstants.MAX_TALKING_TIME - 1)[1]);
		await(cb, "onTalkingChanged", 1);
	}
}
