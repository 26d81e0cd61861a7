/*
 * Runs one cast per screen. Once the service binds, serviceConnected checks the connection and the
 * streaming host, starts camera and recorder into a file in the app folder, and announces the cast
 * with a preview frame. The ticker mTick then runs every second on the main thread, showing the
 * elapsed time. Every KEEP_CAST_SECONDS it keeps the cast alive and uploads the file on a worker
 * thread. stopCasting is the way out: it stops ticker and recorder, frees the camera, sends the
 * closing castVideo with file, thumbnail and duration, and finishes. mCasting makes the start
 * happen once and the stop work run once.
 */
package com.belletor.dispatch.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.belletor.dispatch.R;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.view.AutoFitTextureView;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.LibCommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Live video broadcast to the current talk target: previews the camera, records it, tells the target
 * I am casting (cast URL on the streaming host), keeps the cast alive and puts the recording so far
 * to the cast URL for watchers. Its button, Back or the ACTION_BROADCAST_VIDEO_STOP broadcast end the
 * cast with the recording, its thumbnail and duration.
 */
public class BroadcastVideo extends BaseActivity {
    private static final String TAG = "BroadcastVideo";
    /**
     * Seconds between keep-alives and uploads; at 10 they go out at the 10th, 20th, 30th tick and
     * so on.
     */
    private static final int KEEP_CAST_SECONDS = 10;
    /**
     * Recorder frame size, also handed to the preview view as its aspect ratio.
     */
    private static final int VIDEO_WIDTH = 640, VIDEO_HEIGHT = 480;

    private AutoFitTextureView mTextureView;
    private TextView mTVState;
    private Camera mCamera;
    private MediaRecorder mRecorder;
    private File mVideoFile;
    private String mCastUrl;
    /**
     * Wall-clock start in milliseconds; it names both the file and the cast URL and is the base of
     * the final duration.
     */
    private long mStartTime;
    /**
     * Ticks so far; mTick shows the value from before its increment.
     */
    private int mSeconds;
    /**
     * True from a successful start until stopCasting, so a repeated serviceConnected does not
     * start a second recording and a second stop only finishes.
     */
    private boolean mCasting;
    /**
     * Created with the activity on the main thread, so mTick runs there and may touch views.
     */
    private final Handler mTicker = new Handler();

    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopCasting();
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Post-increment: the first run shows zero seconds and skips the keep-alive, so the
            // first one goes out at tick KEEP_CAST_SECONDS.
            int seconds = mSeconds++;
            mTVState.setText(getString(R.string.broadcast) + " " + AppCommonUtil.msToString(seconds * 1000));
            if (seconds > 0 && seconds % KEEP_CAST_SECONDS == 0 && mService != null) {
                mService.keepCast();
                pushRecording();
            }
            // Reposts itself; only removeCallbacks in stopCasting ends the loop.
            mTicker.postDelayed(this, 1000);
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_broadcast_video;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the base layout's panels this screen does not use; the back arrow ends the cast
        // rather than only closing the screen.
        mLLLcd.setVisibility(View.GONE);
        mLLSendPtt.setVisibility(View.GONE);
        mTVBarTitle.setText(R.string.broadcast);
        mIVBarLeft.setImageResource(R.drawable.arrow_left);
        mIVBarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopCasting();
            }
        });
        mTextureView = findViewById(R.id.texture);
        mTextureView.setAspectRatio(VIDEO_WIDTH, VIDEO_HEIGHT);
        mTVState = findViewById(R.id.tv_broadcast_state);
        findViewById(R.id.btn_broadcast_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopCasting();
            }
        });
        IntentFilter filter = new IntentFilter(LibConstants.ACTION_BROADCAST_VIDEO_STOP);
        // On API 33 and later the receiver is registered with the exported flag, so the stop
        // broadcast also reaches it from senders outside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mStopReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mStopReceiver, filter);
        }
    }

    @Override
    protected void serviceConnected() {
        // A rebind during a cast must not start a second recording.
        if (mCasting) {
            return;
        }
        String host = mService.getStreamingHost();
        // Without a connection or a streaming host there is nowhere to cast, so the screen closes.
        if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED || host == null) {
            AppCommonUtil.showToast(this, R.string.please_connect_server_app);
            finish();
            return;
        }
        mStartTime = System.currentTimeMillis();
        // Camera.open and MediaRecorder report failures, a missing permission among them, as
        // RuntimeException; whatever was already opened is released before closing.
        try {
            startRecording();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "camera: " + e);
            releaseCamera();
            AppCommonUtil.showToast(this, R.string.need_cam_permission);
            finish();
            return;
        }
        mCasting = true;
        // For example, user id 42 and start time 5000 give the path /cast/42_5000.ts on the
        // streaming host on API 26 and later, or .mp4 before.
        mCastUrl = "http://" + host + "/cast/" + mService.getMyUserId() + "_" + mStartTime + extension();
        Bitmap preview = mTextureView.getBitmap();
        // The opening call passes no file, duration 0 and true; the closing call in stopCasting
        // passes the file, the duration and false.
        mService.castVideo(mCastUrl, null, preview == null ? null : jpeg(preview), 0, true);
        mTicker.post(mTick);
    }

    /**
     * Matches the output format set in startRecording, so the file name and the URL carry the same
     * extension.
     */
    private static String extension() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ".ts" : ".mp4";
    }

    private void startRecording() throws IOException {
        // The app's folder, which its file provider shares with the player the row opens.
        File dir = new File(LibCommonUtil.getAppDir());
        // The result of mkdirs is not checked; if the folder is still missing, createNewFile below
        // throws IOException.
        dir.mkdirs();
        mVideoFile = new File(dir, "cast_" + mStartTime + extension());
        // The recorder overwrites it; one that records nothing still leaves an (empty) recording.
        mVideoFile.createNewFile();
        mCamera = Camera.open();
        // The camera needs a preview target before startPreview; while the view's texture is not
        // ready, a detached SurfaceTexture takes the frames and nothing is shown.
        mCamera.setPreviewTexture(mTextureView.isAvailable() ? mTextureView.getSurfaceTexture() : new SurfaceTexture(0));
        mCamera.startPreview();
        // Unlocking lets MediaRecorder take the camera; releaseCamera locks it again before
        // stopping the preview.
        mCamera.unlock();
        mRecorder = new MediaRecorder();
        mRecorder.setCamera(mCamera);
        // MediaRecorder needs this order: sources, then output format, then encoders and size,
        // then output file, prepare and start; another order throws IllegalStateException.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // MPEG-2 TS can be played while it is still being written.
        mRecorder.setOutputFormat(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MediaRecorder.OutputFormat.MPEG_2_TS : MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setVideoSize(VIDEO_WIDTH, VIDEO_HEIGHT);
        mRecorder.setOutputFile(mVideoFile.getPath());
        mRecorder.prepare();
        mRecorder.start();
    }

    /** Puts the recording so far to the cast URL, where watchers play it from. */
    private void pushRecording() {
        // The thread uses this tick's values, copied into finals as the anonymous class requires.
        final String url = mCastUrl;
        final File file = mVideoFile;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestMethod("PUT");
                    c.setDoOutput(true);
                    // The body length is fixed at the file size when the request starts, which
                    // streams the file without buffering it all.
                    c.setFixedLengthStreamingMode(file.length());
                    InputStream in = new FileInputStream(file);
                    OutputStream out = c.getOutputStream();
                    try {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    // Reading the response code completes the exchange; the status is ignored and
                    // failures are only logged, so the next tick just uploads again.
                    c.getResponseCode();
                    c.disconnect();
                } catch (IOException e) {
                    Log.w(TAG, "push: " + e);
                }
            }
        }).start();
    }

    private void stopCasting() {
        // Only the first stop does the work; later calls, such as onDestroy after finish, just
        // finish.
        if (mCasting) {
            mCasting = false;
            mTicker.removeCallbacks(mTick);
            try {
                // stop throws if nothing has been recorded yet, as when stopped right after the
                // start; the file was created beforehand, so the closing call still has a path.
                mRecorder.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "recorder: " + e);
            }
            releaseCamera();
            // Milliseconds since the start; 12.5 s of casting gives 12500.
            int duration = (int) (System.currentTimeMillis() - mStartTime);
            // Without a bound service the end of the cast is not announced, but the screen still
            // closes.
            if (mService != null) {
                mService.castVideo(mCastUrl, mVideoFile.getPath(), jpeg(AppCommonUtil.getVideoThumbnail(mVideoFile.getPath())), duration, false);
            }
        }
        finish();
    }

    private void releaseCamera() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mCamera != null) {
            // The recorder is released first, then the camera is locked back before its preview
            // stops and it is released.
            mCamera.lock();
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private static byte[] jpeg(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    @Override
    public void onBackPressed() {
        stopCasting();
    }

    @Override
    protected void onDestroy() {
        // Covers a destroy that did not pass through stopCasting, so recorder and camera are still
        // freed.
        if (mCasting) {
            stopCasting();
        }
        // Unregistered on every destroy, matching the registration in onCreate.
        unregisterReceiver(mStopReceiver);
        super.onDestroy();
    }
}
