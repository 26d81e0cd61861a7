// Stand-in for what a phone keeps and offers beside the app: its media store (the index of the pictures, videos and
// files on the shared storage that galleries and file managers read), the camera's picture and the recorder's video,
// and the gallery, camera, crop and file manager that answer the app's requests. The screen uses it (see README
// "The start"); a test may install the media store too.
package stubs.screen;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Media {

	/** The media store (content://media): one table of the files on the shared storage; images, video, audio and file are views of it by media_type. */
	public static class Store extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
					+ " _size INTEGER, mime_type TEXT, media_type INTEGER, bucket_display_name TEXT, date_added INTEGER,"
					+ " date_modified INTEGER, latitude REAL, longitude REAL, duration INTEGER)");
			return true;
		}

		/** The rows the Uri names: external/{images,video,audio}/media[/ID] or external/file[/ID]; args gets the values. */
		private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
			List<String> p = uri.getPathSegments();
			int type = p.size() < 2 ? -1 : Arrays.asList("file", "images", "audio", "video").indexOf(p.get(1));
			String w = type > 0 ? "media_type=" + type : "1";
			String last = p.isEmpty() ? "" : p.get(p.size() - 1);
			if (last.matches("\\d+")) {
				w += " AND _id=?";
				args.add(last);
			}
			if (selection != null) {
				w += " AND (" + selection + ")";
				if (selectionArgs != null)
					args.addAll(Arrays.asList(selectionArgs));
			}
			return w;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			List<String> a = new ArrayList<>();
			return db.query("files", projection, where(uri, selection, selectionArgs, a), a.toArray(new String[0]), null, null, sortOrder);
		}

		/** A new row for the file in _data; what the media scanner reads off the file is filled in where not given. */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			ContentValues v = new ContentValues(values);
			File f = new File(v.getAsString(MediaStore.MediaColumns.DATA));
			List<String> p = uri.getPathSegments();
			String mime = URLConnection.guessContentTypeFromName(f.getName());
			v.put("media_type", Arrays.asList("file", "images", "audio", "video").indexOf(p.size() > 1 ? p.get(1) : "file"));
			putIfAbsent(v, "mime_type", mime == null ? "application/octet-stream" : mime);
			putIfAbsent(v, "_display_name", f.getName());
			putIfAbsent(v, "title", f.getName().replaceFirst("\\.[^.]*$", ""));
			putIfAbsent(v, "_size", f.length());
			putIfAbsent(v, "bucket_display_name", f.getParentFile() == null ? "" : f.getParentFile().getName());
			putIfAbsent(v, "date_added", System.currentTimeMillis() / 1000);
			putIfAbsent(v, "date_modified", f.lastModified() / 1000);
			return ContentUris.withAppendedId(uri, db.insert("files", null, v));
		}

		private static void putIfAbsent(ContentValues v, String key, Object value) {
			if (!v.containsKey(key))
				v.put(key, value.toString());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			List<String> a = new ArrayList<>();
			return db.update("files", values, where(uri, selection, selectionArgs, a), a.toArray(new String[0]));
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			List<String> a = new ArrayList<>();
			return db.delete("files", where(uri, selection, selectionArgs, a), a.toArray(new String[0]));
		}

		@Override
		public String getType(Uri uri) {
			try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
				return c.moveToFirst() ? c.getString(0) : null;
			}
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			try (Cursor c = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
				if (!c.moveToFirst())
					throw new FileNotFoundException(uri.toString());
				return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
			}
		}
	}

	private static Context installed;

	/** Makes the media store answer content://media (for each test's new application once). */
	public static void install() {
		if (installed != RuntimeEnvironment.getApplication())
			Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
		installed = RuntimeEnvironment.getApplication();
	}

	/** Puts a file onto the phone (copied into Pictures, Movies or Download of the shared storage unless it is there) and into the media store; its Uri there. */
	public static Uri add(Context c, File f) throws IOException {
		if (!f.isFile())
			throw new IllegalArgumentException("no file " + f);
		String mime = mime(f.getName());
		File storage = Environment.getExternalStorageDirectory();
		if (!f.getCanonicalPath().startsWith(storage.getCanonicalPath() + File.separator)) {
			File dir = Environment.getExternalStoragePublicDirectory(mime.startsWith("image/") ? Environment.DIRECTORY_PICTURES
					: mime.startsWith("video/") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS);
			f = Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();
		}
		return index(c, f.getPath());
	}

	private static String mime(String name) {
		String m = URLConnection.guessContentTypeFromName(name);
		return m == null ? "" : m;
	}

	/** A new media store row for the file, in the collection of its type; its Uri. */
	private static Uri index(Context c, String path) {
		install();
		String mime = mime(path);
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, path);
		return c.getContentResolver().insert(mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
				: mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external"), v);
	}

	/** The phone's media scanner: each file it is asked to scan goes into the media store. */
	@Implements(MediaScannerConnection.class)
	public static class ScannerShadow {
		@Implementation
		protected static void scanFile(Context c, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener done) {
			for (String p : paths) {
				Uri u = index(c, p);
				if (done != null)
					done.onScanCompleted(p, u);
			}
		}
	}

	/**
	 * Answers a request the app started for a result, as the app on the phone would: the camera (IMAGE_CAPTURE) writes the
	 * named picture to EXTRA_OUTPUT, the crop writes its picture (the named one, else the request's) cut to aspectX:aspectY
	 * and scaled to outputX x outputY there; the gallery (PICK) and the file manager (GET_CONTENT, also in a chooser) give
	 * the named file's media store Uri. No file: the user backs out (the crop still crops its own picture).
	 */
	static void answer(Activity requester, Intent request, int code, String file) throws IOException {
		Intent i = Intent.ACTION_CHOOSER.equals(request.getAction()) ? request.getParcelableExtra(Intent.EXTRA_INTENT) : request;
		Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File f = file.isEmpty() ? null : new File(file);
		int result = Activity.RESULT_OK;
		Intent data = null;
		if ("com.android.camera.action.CROP".equals(i.getAction())) {
			Bitmap b;
			try (InputStream in = f != null ? new FileInputStream(f) : requester.getContentResolver().openInputStream(i.getData())) {
				b = BitmapFactory.decodeStream(in);
			}
			if (b == null)
				throw new IllegalArgumentException("not a picture: " + (f != null ? f : i.getData()));
			int ax = i.getIntExtra("aspectX", 0), ay = i.getIntExtra("aspectY", 0), w = b.getWidth(), h = b.getHeight();
			if (ax > 0 && ay > 0) {
				w = Math.min(w, b.getHeight() * ax / ay);
				h = w * ay / ax;
				b = Bitmap.createBitmap(b, (b.getWidth() - w) / 2, (b.getHeight() - h) / 2, w, h);
			}
			if (i.getIntExtra("outputX", 0) > 0 && i.getIntExtra("outputY", 0) > 0)
				b = Bitmap.createScaledBitmap(b, i.getIntExtra("outputX", 0), i.getIntExtra("outputY", 0), true);
			try (OutputStream o = requester.getContentResolver().openOutputStream(out)) {
				b.compress("PNG".equals(i.getStringExtra("outputFormat")) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, o);
			}
		} else if (f == null)
			result = Activity.RESULT_CANCELED;
		else if (!f.isFile())
			throw new IllegalArgumentException("no file " + f);
		else if (out != null)
			try (OutputStream o = requester.getContentResolver().openOutputStream(out)) {
				Files.copy(f.toPath(), o);
			}
		else
			data = new Intent().setData(add(requester, f));
		ReflectionHelpers.callInstanceMethod(requester, "dispatchActivityResult",
				ClassParameter.from(String.class, null), ClassParameter.from(int.class, code),
				ClassParameter.from(int.class, result), ClassParameter.from(Intent.class, data),
				ClassParameter.from(String.class, "screen"));
	}

	/** What another app sends when the user shares: "text WORDS", else files (each put into the media store first). */
	static Intent share(Context c, String arg) throws IOException {
		if (arg.startsWith("text "))
			return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg.substring(5))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ArrayList<Uri> uris = new ArrayList<>();
		String type = null;
		for (String name : arg.split("\\s+")) {
			Uri u = add(c, new File(name));
			String t = c.getContentResolver().getType(u);
			type = type == null ? t : type.equals(t) ? type
					: type.split("/")[0].equals(t.split("/")[0]) ? t.split("/")[0] + "/*" : "*/*";
			uris.add(u);
		}
		Intent i = uris.size() == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
				: new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		return i.setType(type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	// ---- the camera ----

	/** The picture the camera takes (JPEG bytes), set by the screen's camera command; null: the host's empty one. */
	static volatile byte[] picture;
	/** The video whose bytes the recorder writes while it records; null: it writes nothing. */
	static volatile File video;

	@Implements(Camera.class)
	public static class CameraShadow extends ShadowCamera {
		@RealObject
		private Camera camera;

		@Override
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			byte[] p = picture;
			if (p == null) {
				super.takePicture(shutter, raw, jpeg);
				return;
			}
			if (shutter != null)
				shutter.onShutter();
			if (raw != null)
				raw.onPictureTaken(null, camera);
			if (jpeg != null)
				jpeg.onPictureTaken(p.clone(), camera);
		}
	}

	/** The recorder appends the video's bytes to its output file at 256 KB a second (about a camera's bit rate) while it records. */
	@Implements(MediaRecorder.class)
	public static class RecorderShadow extends ShadowMediaRecorder {
		private Thread writer;

		@Override
		@Implementation
		protected void start() {
			super.start();
			final File from = video;
			final String to = getOutputPath();
			if (from == null || to == null)
				return;
			writer = new Thread(() -> {
				try (InputStream in = new FileInputStream(from); OutputStream o = new FileOutputStream(to)) {
					byte[] b = new byte[256 * 1024 / 10];
					for (int n; !Thread.currentThread().isInterrupted() && (n = in.read(b)) > 0; ) {
						o.write(b, 0, n);
						o.flush();
						Thread.sleep(100);
					}
				} catch (IOException | InterruptedException e) {
					// recording stopped
				}
			}, "recorder");
			writer.setDaemon(true);
			writer.start();
		}

		private void end() {
			if (writer != null) {
				writer.interrupt();
				try {
					writer.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				writer = null;
			}
		}

		@Override
		@Implementation
		protected void stop() {
			end();
			super.stop();
		}

		@Override
		@Implementation
		protected void reset() {
			end();
			super.reset();
		}

		@Override
		@Implementation
		protected void release() {
			end();
			super.release();
		}
	}
}
