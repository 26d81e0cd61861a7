/*
 * Wraps one MediaPlayer in a black frame that holds a SurfaceView under a cover image. Playback
 * follows the view: attaching to a window or getting a new URL starts it, and detaching or a
 * player error stops it. The surface callbacks hand the current display to the player whether it
 * starts before or after the surface exists. The frame mScreen moves between this view and the
 * activity's content when the display model changes, while the player and URL stay with this view.
 */
package com.belletor.dispatch.giraffeplayer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Plays one live cast URL with MediaPlayer on a SurfaceView, showing the cover until the first
 * frame. A tap switches between the normal display (model 0) and the full window (model 1): the
 * picture then moves over the whole activity while this view stays in its list row, where the
 * caller finds it by id.
 */
public class VideoView extends FrameLayout {

    /**
     * The frame holding surface and cover; in model 1 it sits outside this view.
     */
    private final FrameLayout mScreen;
    private final SurfaceView mSurfaceView;
    private final ImageView mCover;
    private final Player mPlayer = new Player();
    private String mUri;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScreen = new FrameLayout(context);
        mScreen.setBackgroundColor(Color.BLACK);
        mSurfaceView = new SurfaceView(context);
        mCover = new ImageView(context);
        mCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mScreen.addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the surface, so the cover draws on top until it is hidden.
        mScreen.addView(mCover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mScreen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A running player gets the holder at once; otherwise it is kept for the next
                // start.
                mPlayer.setSurface(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Drops the display when the surface goes, which also happens when the frame is
                // moved between parents; surfaceCreated then hands over the new one.
                mPlayer.setSurface(null);
            }
        });
        // The listener sits on the moving frame, so a tap in the full window switches back.
        mScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.setDisplayModel(mPlayer.getDisplayModel() == 1 ? 0 : 1);
            }
        });
    }

    public Player getPlayer() {
        return mPlayer;
    }

    void setCover(byte[] cover) {
        // Null or empty bytes clear the cover image.
        Bitmap bmp = cover == null || cover.length == 0 ? null : BitmapFactory.decodeByteArray(cover, 0, cover.length);
        mCover.setImageBitmap(bmp);
    }

    /**
     * A new URL stops the old one and, while shown, starts playing.
     */
    void setVideoPath(String uri) {
        // The same URL keeps the running player; a null URL stops it and leaves start nothing to
        // play.
        if (uri != null && uri.equals(mUri)) {
            return;
        }
        mPlayer.stop();
        mUri = uri;
        if (isAttachedToWindow()) {
            mPlayer.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // start does nothing without a URL or while a player exists.
        mPlayer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Rows scrolled away or removed release their player.
        mPlayer.stop();
        super.onDetachedFromWindow();
    }

    public class Player {
        private MediaPlayer mMediaPlayer;
        private SurfaceHolder mHolder;
        private int mDisplayModel = 0;

        void start() {
            // At most one player per view; a second start while one exists does nothing.
            if (mMediaPlayer != null || mUri == null) {
                return;
            }
            mCover.setVisibility(VISIBLE);
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(mUri);
                if (mHolder != null) {
                    mp.setDisplay(mHolder);
                }
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        // Playback begins only once asynchronous preparation ends; until then the
                        // cover stays.
                        player.start();
                    }
                });
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer player, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            // Hides the cover at the first rendered frame.
                            mCover.setVisibility(GONE);
                        }
                        return false;
                    }
                });
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        // Returning true marks the error handled, so MediaPlayer does not go on to
                        // a completion callback; the player is released and the cover shown.
                        stop();
                        return true;
                    }
                });
                mp.prepareAsync();
                // Kept only once prepareAsync has been accepted; a failure before that leaves
                // mMediaPlayer null, so a later start can try again.
                mMediaPlayer = mp;
            } catch (Exception e) {
                // An unreadable URL leaves the cover shown.
                mp.release();
            }
        }

        void setSurface(SurfaceHolder holder) {
            mHolder = holder;
            if (mMediaPlayer != null) {
                // A null holder detaches the display while playback goes on.
                mMediaPlayer.setDisplay(holder);
            }
        }

        public void stop() {
            if (mMediaPlayer != null) {
                // Released players are not reused; the next start creates a new one.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mCover.setVisibility(VISIBLE);
        }

        public int getDisplayModel() {
            return mDisplayModel;
        }

        /**
         * 1 moves the picture over the activity's content, 0 puts it back into this view.
         */
        public void setDisplayModel(int model) {
            if (model == mDisplayModel) {
                return;
            }
            if (model == 1) {
                // The full window is the activity's content frame, found from this view's root; if
                // there is none the model stays 0.
                ViewGroup content = getRootView().findViewById(android.R.id.content);
                if (content == null) {
                    return;
                }
                // Removed from this view before being added to content, since a view can have only
                // one parent.
                removeView(mScreen);
                content.addView(mScreen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            } else {
                ((ViewGroup) mScreen.getParent()).removeView(mScreen);
                addView(mScreen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            mDisplayModel = model;
        }
    }
}
