/*
 * Static helpers shared across the app: toasts posted to the main thread, service and location
 * checks, input checks that mostly defer to LibCommonUtil, and chat time labels parsed from
 * "MM/dd/yyyy HH:mm". It also provides duration text, file and image Uri helpers, and video frame
 * and duration reads through MediaMetadataRetriever. Apart from its constants the class holds no
 * state, and app-wide values come from MainApp.getContext().
 */
package com.belletor.dispatch.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belletor.dispatch.MainApp;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppCommonUtil {

    // Chat rows share one time header while messages are less than this far apart.
    private static final long TIME_HEADER_GAP_MS = 5 * 60 * 1000;
    // The format every caller of getTime/getTimeShort passes.
    private static final String TIME_FORMAT = "MM/dd/yyyy HH:mm";

    /**
     * Observer callbacks may come off the UI thread, so the toast is posted to the main looper
     * unless already there.
     */
    public static void showToast(final Context c, final int resId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(c, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final Context c, final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void runOnMain(Runnable r) {
        // Runs the toast inline when already on the main thread, otherwise posts it; a new Handler
        // is made for each posted call.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean isServiceRunning(Context c, String className) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android 8 on, this returns only the caller's own services, so the check holds only
        // for this app's classes.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null)
            return false;
        for (ActivityManager.RunningServiceInfo info : services) {
            // Compares the full class name exactly; entries without a component are skipped.
            if (info.service != null && className.equals(info.service.getClassName()))
                return true;
        }
        return false;
    }

    public static boolean validEntId(String s) {
        return LibCommonUtil.validEntId(s, MainApp.getContext());
    }

    public static boolean validUserId(String s) {
        return LibCommonUtil.validUserId(s, MainApp.getContext());
    }

    public static boolean validPwd(String s) {
        return LibCommonUtil.validPwd(s);
    }

    public static boolean validNick(String s) {
        return LibCommonUtil.validName(s);
    }

    /**
     * An optional leading '+', then 5 to 20 digits or '-'.
     */
    public static boolean validPhone(String s) {
        // For example, "+123-4567" passes, "1234" fails with only four characters, and "12 345"
        // fails on the space.
        return s != null && s.matches("\\+?[0-9-]{5,20}");
    }

    public static String getAppVersionName() {
        Context c = MainApp.getContext();
        // Returns an empty string before the app context exists or when the package lookup fails.
        if (c == null)
            return "";
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void checkUpdate(boolean manual) {
        // manual is forwarded as Beta.checkUpgrade's first argument, and the second argument is
        // always false.
        Beta.checkUpgrade(manual, false);
    }

    public static boolean isLocServiceEnable(Context c) {
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // True when either GPS or network location is on; a null manager counts as off.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static Animation createTalkingAnimation() {
        return LibCommonUtil.createTalkingAnimation();
    }

    /**
     * Null when the path is null, missing or not decodable.
     */
    public static Bitmap getLocalBitmap(String path) {
        if (path == null || !new File(path).isFile())
            return null;
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap convertGreyImg(Bitmap b) {
        // Draws into a new bitmap of the same size, leaving the source unchanged. Saturation 0
        // turns each colour into its grey value and keeps alpha.
        Bitmap grey = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(grey).drawBitmap(b, 0, 0, paint);
        return grey;
    }

    /**
     * The time header of a chat row, or null when the previous row is less than five minutes
     * older (no header). Today shows "HH:mm", this year "MM/dd HH:mm", else "yyyy/MM/dd HH:mm".
     */
    public static String getTime(String now, String previous) {
        Date dNow = parse(now);
        // Text that does not parse as TIME_FORMAT is returned as given, so the header shows the
        // raw string.
        if (dNow == null)
            return now;
        if (previous != null) {
            Date dPre = parse(previous);
            // The absolute difference makes the order of the two times irrelevant. For example,
            // 10:00 and 10:04 gives null, while 10:00 and 10:05 gives a header, since 300000 ms is
            // not under the gap.
            if (dPre != null && Math.abs(dNow.getTime() - dPre.getTime()) < TIME_HEADER_GAP_MS)
                return null;
        }
        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        cal.setTime(dNow);
        String pattern;
        // The year is checked first, so the same day of year in another year still gets the full
        // date.
        if (cal.get(Calendar.YEAR) != today.get(Calendar.YEAR))
            pattern = "yyyy/MM/dd HH:mm";
        else if (cal.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR))
            pattern = "MM/dd HH:mm";
        else
            pattern = "HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(dNow);
    }

    /**
     * "HH:mm" for today, else "MM/dd".
     */
    public static String getTimeShort(String time) {
        Date d = parse(time);
        if (d == null)
            return time;
        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        cal.setTime(d);
        // Both year and day of year must match; the same date last year gives "MM/dd".
        boolean sameDay = cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(sameDay ? "HH:mm" : "MM/dd", Locale.getDefault()).format(d);
    }

    private static Date parse(String time) {
        if (time == null)
            return null;
        try {
            // Parses in the default locale and time zone; a ParseException gives null.
            return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String msToString(int ms) {
        // Negative input counts as 0. For example, 3725000 ms is 3725 s, at least 3600, so it
        // gives "1:02:05"; 65000 ms gives "1:05".
        int s = Math.max(ms, 0) / 1000;
        if (s >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    public static int dp2px(Context c, int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5, which becomes 28.
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context c) {
        return c.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Creates the parent folders and the file; returns its path, or null on failure.
     */
    public static String createFile(File f) {
        File parent = f.getParentFile();
        // A parent folder that already exists is left alone; a failing mkdirs returns null.
        if (parent != null && !parent.exists() && !parent.mkdirs())
            return null;
        try {
            // An existing file is kept as it is, not emptied, and its path is returned.
            if (!f.exists() && !f.createNewFile())
                return null;
        } catch (IOException e) {
            return null;
        }
        return f.getAbsolutePath();
    }

    /**
     * The MediaStore content Uri of an image file, else its FileProvider Uri; null when the file
     * does not exist.
     */
    public static Uri getImageContentUri(Context c, File f) {
        String path = f.getAbsolutePath();
        // Looks up the file's MediaStore row by its DATA path; the first match's _ID forms the
        // content Uri.
        Cursor cursor = c.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(cursor.getLong(0)));
            } finally {
                // Closed in finally, which covers the early return above as well.
                cursor.close();
            }
        }
        if (!f.exists())
            return null;
        // The media store refuses new rows given by file path (API 29+): the file is shared through the FileProvider.
        return FileProvider.getUriForFile(c, "com.belletor.dispatch.provider", f);
    }

    /**
     * The first frame; a plain dark frame when the video cannot be read (the caller does not
     * check for null).
     */
    public static Bitmap getVideoThumbnail(String path) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime();
        } catch (Exception e) {
        } finally {
            try {
                // Any exception from release is ignored, so the fallback frame below still
                // applies.
                retriever.release();
            } catch (Exception e) {
            }
        }
        // Any read failure leaves frame null, and a 160x120 dark grey bitmap is returned instead.
        if (frame == null) {
            frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.DKGRAY);
        }
        return frame;
    }

    /**
     * Duration in milliseconds, 0 when unknown.
     */
    public static int getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration text is parsed as an int; a value that is not a number falls into the
            // catch and gives 0.
            return d == null ? 0 : Integer.parseInt(d);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
