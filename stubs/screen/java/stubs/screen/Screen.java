// Stand-in for the phone's screen and touch: runs the app (the Application and launcher of its manifest) under
// Robolectric and takes typed commands from standard input or a file, one a line; see README "The start".
package stubs.screen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.ToneGenerator;
import android.media.session.MediaSessionLegacyHelper;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.audio.ShadowPcmAudioTrack;
import com.belletor.pttlib.jni.OpusAudio;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Screen.Ctx.class, ShadowPcmAudioTrack.class, Media.CameraShadow.class, Media.RecorderShadow.class, Media.ScannerShadow.class, Screen.Tones.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screen {

	/** One command: gets the rest of its line. A device command added later is one more entry in CMDS. */
	interface Cmd {
		void run(String arg) throws Exception;
	}

	static final Map<String, Cmd> CMDS = new LinkedHashMap<>();
	static {
		CMDS.put("show", a -> System.out.print(screen()));
		CMDS.put("tap", a -> tap(a, 50));
		CMDS.put("longpress", a -> tap(a, 1000));
		CMDS.put("type", a -> {
			String[] p = a.split(" ", 2);
			View v = find(p[0]);
			if (!(v instanceof EditText))
				throw new IllegalArgumentException(p[0] + " is not a text field");
			EditText e = (EditText) v;
			e.requestFocus();
			e.setText(p.length > 1 ? p[1] : "");
			e.setSelection(e.length());
		});
		CMDS.put("pick", Screen::pick);
		CMDS.put("back", a -> key(KeyEvent.KEYCODE_BACK));
		CMDS.put("key", a -> key(a.matches("\\d+") ? Integer.parseInt(a)
				: KeyEvent.keyCodeFromString(a.startsWith("KEYCODE_") ? a : "KEYCODE_" + a)));
		CMDS.put("wait", a -> pass(Long.parseLong(a)));
		CMDS.put("png", Screen::png);
		CMDS.put("mic", a -> mic(new File(a)));
		CMDS.put("speaker", a -> speaker(new File(a)));
		CMDS.put("qr", a -> {
			BitMatrix m = new QRCodeWriter().encode(a, BarcodeFormat.QR_CODE, 300, 300);
			Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
			for (int x = 0; x < 300; x++)
				for (int y = 0; y < 300; y++)
					b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
			CaptureActivity.cameraPicture = b;
		});
		CMDS.put("gps", a -> {
			String[] p = a.split("\\s+");
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(Double.parseDouble(p[0]));
			l.setLongitude(Double.parseDouble(p[1]));
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			l.setAccuracy(5);
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
		});
		CMDS.put("handmic", Screen::handmic);
		CMDS.put("gallery", a -> System.out.println("(in the media store: " + Media.add(RuntimeEnvironment.getApplication(), new File(a)) + ")"));
		CMDS.put("answer", Screen::answer);
		CMDS.put("camera", Screen::camera);
		CMDS.put("share", a -> open(Media.share(RuntimeEnvironment.getApplication(), a), -1));
		CMDS.put("quit", a -> quit = true);
		CMDS.put("start", a -> {
			if (!Screen.stack.isEmpty())
				throw new IllegalArgumentException("the app is open");
			open(Screen.launcher, -1);
		});
	}

	/** An activity on the back stack, with the intent and request code (-1: no result wanted) that started it. */
	static class Act {
		final ActivityController<? extends Activity> ctl;
		final Intent intent;
		final int request;
		boolean resumed;
		Act by; // the activity on top when it started
		final List<Object[]> results = new ArrayList<>(); // of activities it started for a result that have finished

		Act(ActivityController<? extends Activity> ctl, Intent intent, int request) {
			this.ctl = ctl;
			this.intent = intent;
			this.request = request;
		}

		Activity a() {
			return ctl.get();
		}
	}

	static final List<Act> stack = new ArrayList<>();
	static final Map<String, Service> services = new HashMap<>();
	static final Map<String, IBinder> binders = new HashMap<>();
	static final Set<ComponentName> running = new LinkedHashSet<>();
	static final Map<ServiceConnection, Intent> bound = new HashMap<>();
	static final Map<Toast, Long> toasts = new LinkedHashMap<>();
	static boolean quit;
	static Object[] asked; // the activity, intent and request code of a request to another app
	static Intent launcher;
	static int startId;
	static ShadowAudioTrack.OnAudioDataWrittenListener speakerListener;

	public static void main(String[] args) {
		if (!ManagementFactory.getRuntimeMXBean().getInputArguments().contains("-XX:-BytecodeVerificationRemote")) {
			// without it the app's Bugly classes fail verification once instrumented and LoginActivity.onCreate stops half way
			System.out.println("run with MAVEN_OPTS=\"-XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote"
					+ " -XX:-BytecodeVerificationLocal -Djava.library.path=target/native\" (see README \"The start\")");
			System.exit(2);
		}
		System.setProperty("screen.run", "true");
		for (String a : args)
			if (a.startsWith("-D") && a.indexOf('=') > 2)
				System.setProperty(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
			else
				System.setProperty("screen.in", a);
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = JUnitCore.runClasses(Screen.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Assume.assumeTrue(Boolean.getBoolean("screen.run"));
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // DCIM etc. in it, as on a phone
		Media.install();
		Application app = RuntimeEnvironment.getApplication();
		Intent start = launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String file = System.getProperty("screen.in");
		BufferedReader in = new BufferedReader(new InputStreamReader(
				file != null ? new FileInputStream(file) : System.in, StandardCharsets.UTF_8));
		try {
			if (start == null)
				throw new IllegalArgumentException("the manifest names no launcher activity");
			phone();
			open(start, -1);
			settle();
		} catch (Throwable t) {
			report(t);
		}
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				for (String l; (l = in.readLine()) != null; )
					lines.add(l);
			} catch (IOException e) {
				// end of input
			}
			lines.add("\0");
		}, "screen input");
		reader.setDaemon(true);
		reader.start();
		String before = screen(), line;
		System.out.print(before);
		while (!quit) {
			// while it waits for input the app's time goes on as real time
			while ((line = lines.poll()) == null)
				try {
					pass(20);
				} catch (Throwable t) {
					report(t);
				}
			if (line.equals("\0"))
				break;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (file != null || System.console() == null)
				System.out.println("> " + line);
			String[] p = line.split("\\s+", 2);
			Cmd c = CMDS.get(p[0]);
			if (stack.isEmpty() && !p[0].matches("start|quit|mic|speaker|qr|gps|handmic|broadcast|key|boot|gallery|camera|share") && !line.matches("(tap|longpress) (notification|overlay):.*")) {
				System.out.println("(the app has closed: start opens it again, quit ends)");
				continue;
			}
			if (c == null) {
				System.out.println("commands: " + String.join(", ", CMDS.keySet()));
				continue;
			}
			try {
				c.run(p.length > 1 ? p[1].trim() : "");
				if (!quit && !p[0].equals("show"))
					settle();
			} catch (Throwable t) {
				report(t);
			}
			if (quit)
				break;
			for (String t; (t = tones.poll()) != null; )
				System.out.println("tone: " + t);
			if (stack.isEmpty()) {
				System.out.println("(the app has closed)");
				before = screen();
			} else {
				String now = screen();
				if (!p[0].equals("show"))
					changes(before, now);
				before = now;
			}
		}
	}

	static void report(Throwable t) {
		while (t.getCause() != null && !(t instanceof IllegalArgumentException))
			t = t.getCause();
		System.out.println("error: " + (t instanceof IllegalArgumentException ? t.getMessage() : t));
		if (!(t instanceof IllegalArgumentException)) {
			StackTraceElement[] st = t.getStackTrace();
			for (int i = 0; i < Math.min(8, st.length); i++)
				System.out.println("\tat " + st[i]);
		}
	}

	// ---- time and the app's lifecycle ----

	/** Lets ms pass: the main looper's clock and real time for the app's own threads, in 20 ms steps. */
	static void pass(long ms) throws Exception {
		for (long t = 0; t < ms; t += 20) {
			long s = Math.min(20, ms - t);
			Thread.sleep(s);
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(s));
			lifecycle();
		}
	}

	/** What follows each command: 200 ms pass (posted and list clicks, layout, what it started or finished). */
	static void settle() throws Exception {
		pass(200);
	}

	static void lifecycle() throws Exception {
		for (Service s : services.values()) {
			ShadowService ss = Shadow.extract(s);
			if (ss.isStoppedBySelf()) {
				ReflectionHelpers.setField(ss, "selfStopped", false);
				running.remove(new ComponentName(s, s.getClass()));
				listRunning();
				stopped(s);
			}
		}
		ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
		Intent i;
		while ((i = sa.getNextStartedActivity()) != null)
			open(i, sa.getNextStartedActivityForResult().requestCode);
		for (Act e : new ArrayList<>(stack))
			if (e.a().isFinishing())
				close(e);
	}

	@SuppressWarnings("unchecked")
	static void open(Intent i, int request) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
		String name = i.getComponent() != null ? i.getComponent().getClassName()
				: r != null && app.getPackageName().equals(r.activityInfo.packageName) ? r.activityInfo.name : null;
		Class<?> c = load(name, Activity.class);
		if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()) && top() != null) {
			// the permission dialog: the user taps Allow
			String[] names = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			shadowOf(app).grantPermissions(names);
			Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]);
			ReflectionHelpers.callInstanceMethod(top().a(), "dispatchActivityResult",
					ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request),
					ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data),
					ClassParameter.from(String.class, "screen"));
			System.out.println("(permissions allowed: " + String.join(", ", names) + ")");
			return;
		}
		if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(i.getAction())) {
			// the settings screen for drawing over other apps: the user allows it and comes back
			ShadowSettings.setCanDrawOverlays(true);
			System.out.println("(overlay permission allowed)");
			return;
		}
		if (c != null && toFront(i, c))
			return;
		if (c == null) {
			outside(i, request);
			return;
		}
		Act top = top();
		if (top != null && top.resumed) {
			top.ctl.pause();
			top.resumed = false;
		}
		Act n = new Act(Robolectric.buildActivity((Class<? extends Activity>) c, i), i, request);
		n.by = top;
		stack.add(n);
		try {
			n.ctl.setup();
			n.resumed = true;
		} catch (RuntimeException e) {
			stack.remove(n);
			throw e;
		} finally {
			if (top != null && !top.a().isFinishing())
				top.ctl.stop();
		}
	}

	/** A request to another app (gallery, camera, crop, file manager): one started for a result waits for answer. */
	static void outside(Intent i, int request) {
		if (request < 0 || top() == null) {
			System.out.println("(started outside the app, nothing answers: " + i + ")");
			return;
		}
		asked = new Object[] {top().a(), i, request};
		System.out.println("(started outside the app: answer FILE gives it a file, answer alone backs out: " + i + ")");
	}

	/** answer [FILE]: the other app answers the waiting request (see Media.answer). */
	static void answer(String file) throws Exception {
		Object[] q = asked;
		if (q == null)
			throw new IllegalArgumentException("no request waits for an answer");
		Media.answer((Activity) q[0], (Intent) q[1], (Integer) q[2], file);
		asked = null;
	}

	/** camera PICTURE [VIDEO]: the picture the camera takes (a JPEG, else made one), and the video the recorder records. */
	static void camera(String arg) throws IOException {
		String[] p = arg.split("\\s+");
		byte[] b = Files.readAllBytes(new File(p[0]).toPath());
		Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
		if (bm == null)
			throw new IllegalArgumentException("not a picture: " + p[0]);
		if (b.length < 2 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 90, o);
			b = o.toByteArray();
		}
		if (p.length > 1 && !new File(p[1]).isFile())
			throw new IllegalArgumentException("no file " + p[1]);
		Media.picture = b;
		Media.video = p.length > 1 ? new File(p[1]) : null;
	}

	static void close(Act e) {
		boolean wasTop = e == top();
		if (e.resumed)
			e.ctl.pause();
		if (wasTop)
			e.ctl.stop();
		e.ctl.destroy();
		stack.remove(e);
		if (e.request >= 0 && stack.contains(e.by)) // the activity that started it gets the result when it comes back
			e.by.results.add(new Object[] {e.intent, shadowOf(e.a()).getResultCode(), shadowOf(e.a()).getResultIntent()});
		Act t = top();
		if (!wasTop || t == null || t.resumed)
			return;
		t.ctl.restart();
		for (Object[] r : t.results)
			shadowOf(t.a()).receiveResult((Intent) r[0], (Integer) r[1], (Intent) r[2]);
		t.results.clear();
		t.ctl.resume();
		t.resumed = true;
	}

	static Act top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	static Class<?> load(String name, Class<?> kind) {
		try {
			Class<?> c = name == null ? null : Class.forName(name);
			return c != null && kind.isAssignableFrom(c) ? c : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	// ---- services: started, stopped and bound for real, on the one instance each ----

	/** Makes the app's own services real: created when started (or bound with BIND_AUTO_CREATE), never destroyed. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class Ctx extends ShadowContextImpl {
		@Override
		@Implementation
		protected ComponentName startService(Intent i) {
			Service s = service(i, true);
			if (s == null)
				return super.startService(i);
			running.add(i.getComponent());
			listRunning();
			int id = ++startId;
			new Handler(Looper.getMainLooper()).post(() -> s.onStartCommand(i, 0, id));
			return i.getComponent();
		}

		@Override
		@Implementation
		protected boolean stopService(Intent i) {
			if (service(i, false) == null)
				return super.stopService(i);
			boolean was = running.remove(i.getComponent());
			listRunning();
			stopped(service(i, false));
			return was;
		}

		@Override
		@Implementation
		protected boolean bindService(Intent i, ServiceConnection c, int flags) {
			if (i.getComponent() == null || load(i.getComponent().getClassName(), Service.class) == null)
				return super.bindService(i, c, flags);
			bound.put(c, i);
			Service s = service(i, (flags & Context.BIND_AUTO_CREATE) != 0);
			if (s != null)
				connect(s, c);
			return true;
		}

		@Override
		@Implementation
		protected void unbindService(ServiceConnection c) {
			if (bound.remove(c) == null)
				super.unbindService(c);
		}
	}

	/** The service the intent names, made when create is set; null if it is not one of the app's. */
	@SuppressWarnings("unchecked")
	static Service service(Intent i, boolean create) {
		Class<?> c = i.getComponent() == null ? null : load(i.getComponent().getClassName(), Service.class);
		if (c == null)
			return null;
		Service s = services.get(c.getName());
		if (s == null && create) {
			s = Robolectric.buildService((Class<? extends Service>) c, i).create().get();
			services.put(c.getName(), s);
			for (Map.Entry<ServiceConnection, Intent> b : new ArrayList<>(bound.entrySet()))
				if (b.getValue().getComponent().getClassName().equals(c.getName()))
					connect(s, b.getKey());
		}
		return s;
	}

	static void connect(Service s, ServiceConnection c) {
		Intent i = bound.get(c);
		IBinder b = binders.computeIfAbsent(s.getClass().getName(), k -> s.onBind(i));
		new Handler(Looper.getMainLooper()).post(() -> {
			if (bound.containsKey(c))
				c.onServiceConnected(i.getComponent(), b);
		});
	}

	/** What ActivityManager.getRunningServices answers. */
	static void listRunning() {
		Application app = RuntimeEnvironment.getApplication();
		List<ActivityManager.RunningServiceInfo> l = new ArrayList<>();
		for (ComponentName cn : running) {
			ActivityManager.RunningServiceInfo r = new ActivityManager.RunningServiceInfo();
			r.service = cn;
			r.started = true;
			r.process = app.getPackageName();
			l.add(r);
		}
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(l);
	}

	// ---- what is on the screen ----

	/** Dialogs showing over the top activity, lowest first. */
	static List<Dialog> dialogs() {
		List<Dialog> l = new ArrayList<>();
		Act t = top();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && (ownerOf(d) == null || t != null && ownerOf(d) == t.a()))
				l.add(d);
		return l;
	}

	/** The activity a dialog belongs to: its owner, else the activity its context wraps. */
	static Activity ownerOf(Dialog d) {
		Context c = d.getOwnerActivity() != null ? d.getOwnerActivity() : d.getContext();
		while (c instanceof ContextWrapper && !(c instanceof Activity))
			c = ((ContextWrapper) c).getBaseContext();
		return c instanceof Activity ? (Activity) c : null;
	}

	/** The window that gets touches and keys: the top dialog, else the top activity. */
	static Window.Callback topWindow() {
		List<Dialog> d = dialogs();
		return d.isEmpty() ? top().a() : d.get(d.size() - 1);
	}

	static View root(Window.Callback w) {
		return (w instanceof Dialog ? ((Dialog) w).getWindow() : ((Activity) w).getWindow()).getDecorView();
	}

	static PopupMenu openMenu() {
		PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
		return m != null && ((ShadowPopupMenu) Shadow.extract(m)).isShowing() ? m : null;
	}

	static String screen() {
		StringBuilder b = new StringBuilder();
		Act t = top();
		if (t == null)
			return "activity: none\n";
		b.append("activity: ").append(t.a().getClass().getName()).append('\n');
		tree(b, root(t.a()), 1, -1);
		for (Dialog d : dialogs()) {
			b.append("dialog: ").append(d.getClass().getSimpleName()).append('\n');
			tree(b, root(d), 1, -1);
		}
		PopupMenu m = openMenu();
		if (m != null)
			for (int i = 0; i < m.getMenu().size(); i++)
				if (m.getMenu().getItem(i).isVisible())
					b.append("menu: \"").append(m.getMenu().getItem(i).getTitle()).append("\"\n");
		long now = SystemClock.uptimeMillis();
		for (Toast o : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			toasts.putIfAbsent(o, now + (o.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000));
		for (Map.Entry<Toast, Long> e : toasts.entrySet()) {
			Object text = ReflectionHelpers.getField(Shadow.extract(e.getKey()), "text");
			if (e.getValue() > now && !((org.robolectric.shadows.ShadowToast) Shadow.extract(e.getKey())).isCancelled())
				b.append("toast: \"").append(text).append("\"\n");
		}
		phoneScreen(b);
		return b.toString();
	}

	/** One line per visible view worth telling (an id of the app, text, clickable, checkable, a list or a row). */
	static void tree(StringBuilder b, View v, int depth, int row) {
		if (v.getVisibility() != View.VISIBLE || v.getWidth() > 0 && !v.getGlobalVisibleRect(new Rect()))
			return;
		String id = idName(v);
		CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
		boolean list = isList(v);
		if (row >= 0 || list || v.isClickable() || v instanceof Checkable || v instanceof EditText
				|| id != null && !id.startsWith("android:") || text != null && text.length() > 0) {
			b.append("  ".repeat(depth));
			if (row >= 0)
				b.append('#').append(row).append(' ');
			if (id != null)
				b.append(id).append(' ');
			b.append(v.getClass().getSimpleName());
			if (text != null && text.length() > 0)
				b.append(" \"").append(((TextView) v).getTransformationMethod() instanceof PasswordTransformationMethod
						? "*".repeat(text.length()) : text.toString().replace("\n", "\\n")).append('"');
			else if (v instanceof TextView && ((TextView) v).getHint() != null)
				b.append(" hint \"").append(((TextView) v).getHint()).append('"');
			if (v instanceof Checkable)
				b.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
			if (!v.isEnabled())
				b.append(" disabled");
			if (v.isSelected())
				b.append(" selected");
			if (list)
				b.append(" rows=").append(rowCount(v));
			b.append('\n');
			depth++;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = ((ViewGroup) v).getChildAt(i);
				tree(b, c, depth, list ? position(v, c) : -1);
			}
	}

	static String idName(View v) {
		if (v.getId() == View.NO_ID)
			return null;
		try {
			Resources r = v.getResources();
			String pkg = r.getResourcePackageName(v.getId());
			return ("android".equals(pkg) ? "android:" : "") + r.getResourceEntryName(v.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	static boolean isList(View v) {
		if (v instanceof AdapterView)
			return true;
		for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass())
			if (c.getSimpleName().equals("RecyclerView"))
				return true;
		return false;
	}

	static int rowCount(View list) {
		if (list instanceof AdapterView)
			return ((AdapterView<?>) list).getCount();
		Object a = call(list, "getAdapter");
		return a == null ? 0 : (Integer) call(a, "getItemCount");
	}

	static int position(View list, View row) {
		return list instanceof AdapterView ? ((AdapterView<?>) list).getPositionForView(row)
				: (Integer) call(list, "getChildAdapterPosition", row);
	}

	static Object call(Object o, String name, Object... args) {
		for (Method m : o.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
				try {
					m.setAccessible(true);
					return m.invoke(o, args);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
		throw new IllegalArgumentException("no " + name + " on " + o.getClass());
	}

	// ---- touch and keys ----

	/** The view in the top window by id name, else by text, hint or description (exact, any case, part), else by class. */
	static View find(String key) {
		List<View> all = new ArrayList<>();
		collect(root(topWindow()), all);
		View v = match(all, key);
		if (v == null) {
			// out of sight in a scrolling page: touch scrolls it into view
			all.clear();
			below(root(topWindow()), all, false);
			v = match(all, key);
		}
		if (v == null)
			throw new IllegalArgumentException("nothing called \"" + key + "\" on the screen");
		return v;
	}

	static View match(List<View> all, String key) {
		for (int pass = 0; pass < 5; pass++)
			for (View v : all) {
				String id = idName(v);
				CharSequence l = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
				CharSequence h = v instanceof TextView ? ((TextView) v).getHint() : null;
				for (CharSequence s : new CharSequence[] {pass == 0 ? id : l, pass == 0 && id != null ? id.replace("android:", "") : h}) {
					String t = s == null ? null : s.toString();
					if (t != null && t.length() > 0 && (pass < 2 && t.equals(key) || pass == 2 && t.equalsIgnoreCase(key)
							|| pass == 3 && t.toLowerCase().contains(key.toLowerCase())))
						return v;
				}
				if (pass == 4 && v.getClass().getSimpleName().equals(key))
					return v;
			}
		return null;
	}

	/** The views of the scrolling pages on the screen, those out of sight too. */
	static void below(View v, List<View> out, boolean scrolled) {
		if (v.getVisibility() != View.VISIBLE || !scrolled && v.getWidth() > 0 && !v.getGlobalVisibleRect(new Rect()))
			return;
		if (scrolled)
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				below(((ViewGroup) v).getChildAt(i), out, scrolled || v instanceof ScrollView || v instanceof HorizontalScrollView);
	}

	static void collect(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE || v.getWidth() > 0 && !v.getGlobalVisibleRect(new Rect()))
			return;
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** A tap held for hold ms: an item of the open popup menu, else a touch at the middle of the view. */
	static void tap(String key, long hold) throws Exception {
		if (key.matches("(notification|overlay):.*")) {
			phoneTap(key, hold);
			return;
		}
		PopupMenu m = openMenu();
		if (m != null) {
			Menu menu = m.getMenu();
			for (int i = 0; i < menu.size(); i++) {
				MenuItem it = menu.getItem(i);
				if (it.isVisible() && it.getTitle() != null && it.getTitle().toString().equalsIgnoreCase(key)) {
					PopupMenu.OnMenuItemClickListener l = ((ShadowPopupMenu) Shadow.extract(m)).getOnMenuItemClickListener();
					m.dismiss();
					if (it.isEnabled() && l != null)
						l.onMenuItemClick(it);
					return;
				}
			}
			throw new IllegalArgumentException("a menu is open: tap one of its items, or back");
		}
		touch(find(key), hold);
	}

	static void touch(View v, long hold) throws Exception {
		Window.Callback w = topWindow();
		float[] c = centre(v);
		float x = c[0], y = c[1];
		long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pass(hold);
		w.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Scrolls v into view and gives its centre in its window. */
	static float[] centre(View v) {
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		int[] p = new int[2];
		v.getLocationInWindow(p);
		return new float[]{p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f};
	}

	/** pick ROW [ID]: scrolls row ROW (from 0) of the list (the first one if no ID) into view and taps it. */
	static void pick(String a) throws Exception {
		String[] p = a.split("\\s+", 2);
		int n = Integer.parseInt(p[0]);
		View list = null;
		if (p.length > 1)
			list = find(p[1]);
		else {
			List<View> all = new ArrayList<>();
			collect(root(topWindow()), all);
			for (View v : all)
				if (list == null && isList(v))
					list = v;
		}
		if (list == null || !isList(list))
			throw new IllegalArgumentException("no list on the screen");
		if (n < 0 || n >= rowCount(list))
			throw new IllegalArgumentException("the list has " + rowCount(list) + " rows");
		if (list instanceof AdapterView)
			((AdapterView<?>) list).setSelection(n);
		else
			call(list, "scrollToPosition", n);
		pass(40);
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			View row = ((ViewGroup) list).getChildAt(i);
			if (position(list, row) == n) {
				touch(row, 50);
				return;
			}
		}
		throw new IllegalArgumentException("row " + n + " is not laid out");
	}

	static void key(int code) {
		if (code <= 0)
			throw new IllegalArgumentException("no such key");
		PopupMenu m = openMenu();
		if (m != null && code == KeyEvent.KEYCODE_BACK) {
			m.dismiss();
			return;
		}
		Window.Callback w = stack.isEmpty() ? null : topWindow();
		long t = SystemClock.uptimeMillis();
		for (KeyEvent e : new KeyEvent[] {new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0), new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0)})
			if ((w == null || !w.dispatchKeyEvent(e)) && KeyEvent.isMediaSessionKey(code))
				mediaButton(e);
	}

	// ---- devices ----

	private static BluetoothDevice handmic;
	private static File t3wav;

	/**
	 * handmic: a BLE hand microphone appears (tap it in Accessory to connect); handmic down|up: its PTT button.
	 * handmic t3 FILE.wav: the hand microphone is a T3 from its next connection: it offers the T3 service, and the
	 * frames written to it are decoded into this WAV (8 kHz, mono, 16 bit).
	 */
	static void handmic(String arg) {
		if (arg.startsWith("t3 ")) {
			t3wav = new File(arg.substring(3).trim());
			t3wav.delete();
			arg = "";
		}
		Application app = RuntimeEnvironment.getApplication();
		if (handmic == null) {
			shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
			BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
			shadowOf(adapter).setEnabled(true);
			final BluetoothDevice mic = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
			shadowOf(mic).setName("Hand mic");
			shadowOf(mic).setGattConnectionInterceptor(g -> {
				if (t3wav != null)
					shadowOf(g).addDiscoverableService(t3(t3wav));
				shadowOf(mic).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
			});
			ScanResult result = new ScanResult(mic, null, -40, SystemClock.elapsedRealtimeNanos());
			ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
			scanner.addScanResult(result); // delivered by every later startScan
			for (ScanCallback cb : scanner.getScanCallbacks()) // and to a scan already running
				cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			handmic = mic;
		}
		List<BluetoothGatt> gatts = shadowOf(handmic).getBluetoothGatts();
		if (!gatts.isEmpty() && shadowOf(gatts.get(gatts.size() - 1)).isClosed())
			gatts = Collections.emptyList(); // the app disconnected it: its button reaches nothing
		if (!arg.isEmpty() && !gatts.isEmpty()) {
			BluetoothGatt gatt = gatts.get(gatts.size() - 1);
			BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(LibConstants.HANDMIC_KEY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, new byte[]{(byte) ("down".equals(arg) ? 1 : 0)});
		}
	}

	/** The T3 service: what is written to its TX characteristic (Opus frames) is decoded and appended to wav. */
	static BluetoothGattService t3(File wav) {
		final long decoder = OpusAudio.opusDecoderCreate(8000, 1);
		final short[] pcm = new short[160];
		BluetoothGattService t3 = new BluetoothGattService(LibConstants.T3_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		t3.addCharacteristic(new BluetoothGattCharacteristic(LibConstants.T3_TX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
			@Override
			public boolean setValue(byte[] frame) {
				int n = OpusAudio.opusDecode(decoder, frame, frame.length, pcm, pcm.length, 0);
				ByteBuffer b = ByteBuffer.allocate(Math.max(n, 0) * 2).order(ByteOrder.LITTLE_ENDIAN);
				b.asShortBuffer().put(pcm, 0, Math.max(n, 0));
				try (RandomAccessFile out = new RandomAccessFile(wav, "rw")) {
					if (out.length() < 44)
						out.write(wavHeader(0));
					out.seek(out.length());
					out.write(b.array());
					out.seek(0);
					out.write(wavHeader((int) out.length() - 44));
				} catch (IOException e) {
					// the file cannot be written: the frame is lost
				}
				return super.setValue(frame);
			}
		});
		return t3;
	}

	/** mic FILE.wav (null: none, silence from the start): each recording reads the WAV (PCM, converted to the recorder's rate, mono, 16 bit) from its start at real-time pace, then silence. */
	static void mic(final File wav) throws IOException, UnsupportedAudioFileException {
		if (wav != null)
			AudioSystem.getAudioFileFormat(wav);
		final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> mics = Collections.synchronizedMap(new WeakHashMap<>());
		ShadowAudioRecord.setSourceProvider(r -> mics.computeIfAbsent(r, k -> new ShadowAudioRecord.AudioRecordSource() {
			private final int rate = r.getSampleRate();
			private final long start = System.nanoTime();
			private AudioInputStream in;
			private long n;

			@Override
			public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
				byte[] b = new byte[len * 2];
				try {
					if (in == null && wav != null)
						in = AudioSystem.getAudioInputStream(new AudioFormat(rate, 16, 1, true, false), AudioSystem.getAudioInputStream(wav));
					if (in != null)
						in.readNBytes(b, 0, b.length);
				} catch (IOException | UnsupportedAudioFileException e) {
					// silence from here on
				}
				ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buf, off, len);
				n += len;
				LockSupport.parkNanos(start + n * 1_000_000_000L / rate - System.nanoTime());
				return len;
			}
		}));
	}

	/** speaker FILE.wav: from now on, what every AudioTrack plays (8 kHz, mono, 16 bit) is appended to this WAV, valid after each write. */
	static void speaker(File wav) throws IOException {
		if (speakerListener != null)
			ShadowAudioTrack.removeAudioDataListener(speakerListener);
		final RandomAccessFile out = new RandomAccessFile(wav, "rw");
		out.setLength(0);
		out.write(wavHeader(0));
		speakerListener = (track, data, format) -> {
			synchronized (out) {
				try {
					out.seek(out.length());
					out.write(data);
					out.seek(0);
					out.write(wavHeader((int) out.length() - 44));
				} catch (IOException e) {
					// the file was closed or removed: nothing more is kept
				}
			}
		};
		ShadowAudioTrack.addAudioDataListener(speakerListener);
	}

	static byte[] wavHeader(int dataBytes) {
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(dataBytes);
		return h.array();
	}

	/** The tones the app played since the last command's output, with the volume each ToneGenerator was made with. */
	static final Queue<String> tones = new ConcurrentLinkedQueue<>();

	/** The phone's tone generator: each tone the app starts is listed in the next command's output (a tone is not drawn). */
	@Implements(ToneGenerator.class)
	public static class Tones {
		private int volume;

		@Implementation
		protected void __constructor__(int streamType, int volume) {
			this.volume = volume;
		}

		@Implementation
		protected boolean startTone(int tone, int durationMs) {
			String name = String.valueOf(tone);
			for (Field f : ToneGenerator.class.getFields())
				if (f.getName().startsWith("TONE_") && (int) ReflectionHelpers.getStaticField(ToneGenerator.class, f.getName()) == tone)
					name = f.getName();
			tones.add(name + ", volume " + volume + ", " + durationMs + " ms");
			return true;
		}
	}

	// ---- the phone around the app: other apps' broadcasts, media buttons, boot, overlays, notifications, gestures ----

	static {
		CMDS.put("broadcast", Screen::broadcast);
		CMDS.put("swipe", Screen::swipe);
		CMDS.put("drag", Screen::drag);
		CMDS.put("boot", a -> {
			if (!stack.isEmpty())
				throw new IllegalArgumentException("the app is open: a phone starts with nothing open (quit first)");
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		});
	}

	/** At the start: a settings screen answers the overlay permission request; the microphone gives silence in real time. */
	static void phone() throws Exception {
		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.OverlaySettings");
		IntentFilter f = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("package");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(settings);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(settings, f);
		mic(null);
		// view animations run as the window draws, and end with the view's onAnimationEnd (pull-to-refresh waits for it);
		// a frame comes as the clock passes its vsync, so an endless one (a live cast's icon) does not hold the clock's idling
		ShadowChoreographer.setPaused(true);
		ShadowView.setUseRealViewAnimations(true);
		ShadowView.setUseRealDrawTraversals(true);
	}

	/** broadcast ACTION [NAME=VALUE ...]: another app sends this intent (whole numbers go as int extras, true/false as boolean). */
	static void broadcast(String a) {
		String[] p = a.split("\\s+");
		if (p[0].isEmpty())
			throw new IllegalArgumentException("broadcast ACTION [NAME=VALUE ...]");
		Intent i = new Intent(p[0]);
		for (int k = 1; k < p.length; k++) {
			String[] e = p[k].split("=", 2);
			String v = e.length > 1 ? e[1] : "";
			if (v.matches("-?\\d{1,9}"))
				i.putExtra(e[0], Integer.parseInt(v));
			else if (v.matches("true|false"))
				i.putExtra(e[0], Boolean.parseBoolean(v));
			else
				i.putExtra(e[0], v);
		}
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("(" + shadowOf(app).getReceiversForIntent(i).size() + " receivers)");
		app.sendBroadcast(i);
	}

	/** A media key the app's window left: to the receiver registered for media buttons, as an ordered broadcast. */
	static void mediaButton(KeyEvent e) {
		Application app = RuntimeEnvironment.getApplication();
		Map<PendingIntent, ?> registered = ReflectionHelpers.getField(MediaSessionLegacyHelper.getHelper(app), "mSessions");
		if (registered.isEmpty() && e.getAction() == KeyEvent.ACTION_DOWN)
			System.out.println("(no media-button receiver registered)");
		for (PendingIntent p : registered.keySet()) {
			app.sendOrderedBroadcast(new Intent(shadowOf(p).getSavedIntent()).putExtra(Intent.EXTRA_KEY_EVENT, e), null);
			ShadowLooper.shadowMainLooper().idle(); // one key event after the other, as the phone sends them
		}
	}

	/** A singleTask (or SINGLE_TOP, on top) activity already open comes to the front with the intent; those above it close. */
	static boolean toFront(Intent i, Class<?> c) {
		Act found = null;
		for (Act e : stack)
			if (e.a().getClass() == c)
				found = e;
		if (found == null)
			return false;
		int mode = found.a().getPackageManager().resolveActivity(i, 0) == null ? -1
				: found.a().getPackageManager().resolveActivity(i, 0).activityInfo.launchMode;
		boolean top = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		if (mode != ActivityInfo.LAUNCH_SINGLE_TASK && mode != ActivityInfo.LAUNCH_SINGLE_INSTANCE && !(top && found == top()))
			return false;
		while (top() != found) {
			top().a().finish();
			close(top());
		}
		found.ctl.newIntent(i);
		return true;
	}

	/** A stopped service's notification leaves the status bar (on a phone it is destroyed as the app lets it go). */
	static void stopped(Service s) {
		int id = ((ShadowService) Shadow.extract(s)).getLastForegroundNotificationId();
		if (id != 0)
			((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	static List<View> overlays() {
		List<View> l = new ArrayList<>();
		ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews())
			if (v.getLayoutParams() instanceof WindowManager.LayoutParams
					&& ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
				l.add(v);
		return l;
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** What shows over the app: windows drawn over other apps, then the notifications in the status bar. */
	static void phoneScreen(StringBuilder b) {
		for (View v : overlays()) {
			b.append("overlay: ").append(v.getClass().getSimpleName()).append('\n');
			tree(b, v, 1, -1);
		}
		for (Notification n : notifications())
			b.append("notification: \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
	}

	/** tap overlay: touches the window drawn over other apps; tap notification:[TEXT] sends the intent of the notification (whose title or text has TEXT). */
	static void phoneTap(String key, long hold) throws Exception {
		String what = key.substring(key.indexOf(':') + 1).trim().toLowerCase();
		if (key.startsWith("overlay:")) {
			List<View> o = overlays();
			if (o.isEmpty())
				throw new IllegalArgumentException("no window over other apps");
			View v = o.get(0);
			float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			pass(hold);
			v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			return;
		}
		for (Notification n : notifications())
			if ((n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT)).toLowerCase().contains(what)) {
				if (n.contentIntent == null)
					throw new IllegalArgumentException("the notification opens nothing");
				n.contentIntent.send();
				return;
			}
		throw new IllegalArgumentException("no such notification");
	}

	/** swipe KEY up|down|left|right: a finger drags from the middle of the view to the window's edge that way, in 300 ms. */
	static void swipe(String a) throws Exception {
		int sp = a.lastIndexOf(' ');
		if (sp < 0)
			throw new IllegalArgumentException("swipe KEY up|down|left|right");
		View v = find(a.substring(0, sp).trim()), r = root(topWindow());
		String dir = a.substring(sp + 1);
		int[] p = new int[2];
		v.getLocationInWindow(p);
		float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
		float dx = dir.equals("left") ? -x : dir.equals("right") ? r.getWidth() - 1 - x : 0;
		float dy = dir.equals("up") ? -y : dir.equals("down") ? r.getHeight() - 1 - y : 0;
		if (dx == 0 && dy == 0)
			throw new IllegalArgumentException("swipe KEY up|down|left|right");
		drag(v, dx, dy, 300);
	}

	/** drag KEY DX DY: a finger drags from the middle of the view by DX, DY (dp) in 1 s. */
	static void drag(String a) throws Exception {
		String[] p = a.split("\\s+");
		if (p.length < 3)
			throw new IllegalArgumentException("drag KEY DX DY");
		float d = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		View v = find(a.replaceAll("\\s+\\S+\\s+\\S+$", ""));
		drag(v, Float.parseFloat(p[p.length - 2]) * d, Float.parseFloat(p[p.length - 1]) * d, 1000);
	}

	static void drag(View v, float dx, float dy, long ms) throws Exception {
		Window.Callback w = topWindow();
		float[] c = centre(v);
		float x = c[0], y = c[1];
		long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int s = 1; s <= 10; s++) {
			pass(ms / 10);
			w.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * s / 10, y + dy * s / 10, 0));
		}
		w.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	// ---- output ----

	/** png FILE: the top activity's window, with its dialogs drawn in the middle over a dimmed screen. */
	static void png(String file) throws Exception {
		View d = root(top().a());
		Bitmap bm = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		d.draw(c);
		for (Dialog g : dialogs()) {
			View v = root(g);
			c.drawColor(0x99000000);
			c.save();
			c.translate((bm.getWidth() - v.getWidth()) / 2f, (bm.getHeight() - v.getHeight()) / 2f);
			v.draw(c);
			c.restore();
		}
		try (OutputStream o = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("saved " + file + " (" + bm.getWidth() + "x" + bm.getHeight() + ")");
	}

	/** A new activity prints the whole screen; otherwise the lines that went (-) and came (+). */
	static void changes(String before, String now) {
		String[] x = before.split("\n"), y = now.split("\n");
		if (!x[0].equals(y[0])) {
			System.out.print(now);
			return;
		}
		int[][] l = new int[x.length + 1][y.length + 1];
		for (int i = x.length - 1; i >= 0; i--)
			for (int j = y.length - 1; j >= 0; j--)
				l[i][j] = x[i].equals(y[j]) ? l[i + 1][j + 1] + 1 : Math.max(l[i + 1][j], l[i][j + 1]);
		StringBuilder b = new StringBuilder();
		int i = 0, j = 0;
		while (i < x.length || j < y.length)
			if (i < x.length && j < y.length && x[i].equals(y[j])) {
				i++;
				j++;
			} else if (j == y.length || i < x.length && l[i + 1][j] >= l[i][j + 1])
				b.append("- ").append(x[i++]).append('\n');
			else
				b.append("+ ").append(y[j++]).append('\n');
		System.out.print(b.length() == 0 ? "(no change)\n" : b);
	}
}
