/*
 * A horizontal pager: children are laid out side by side, each exactly this view's size, and the
 * visible screen is chosen by scrolling this view to screen × width. onInterceptTouchEvent claims
 * a gesture once it is clearly horizontal. onTouchEvent then moves the content with the finger,
 * clamped to the screens' range. On release a screen is picked by fling velocity or by the nearest
 * half, and the Scroller animates to it through computeScroll. mCurScreen is the state these parts
 * share, and the listener hears of changes.
 */
package com.belletor.dispatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Screens side by side, each as wide as this view; a horizontal swipe or setToScreen moves to
 * another one and tells the listener.
 */
public class MyScrollScreen extends ViewGroup {

    public interface OnScreenChangeListener {
        void onScreenChanged(int whichScreen);
    }

    /**
     * In pixels per second, matching the velocity computed over 1000 ms on release.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private OnScreenChangeListener mListener;
    private int mCurScreen;
    /**
     * mDownX and mDownY hold the press point for the slop test; mLastX holds the previous x for
     * the step-by-step drag.
     */
    private float mDownX, mDownY, mLastX;
    /**
     * True while a drag owns the gesture; it also stops onLayout from snapping the scroll back
     * mid-drag.
     */
    private boolean mDragging;

    public MyScrollScreen(Context context) {
        this(context, null);
    }

    public MyScrollScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addScreen(View screen) {
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnScreenChangedListener(OnScreenChangeListener listener) {
        mListener = listener;
    }

    /**
     * Jumps to the screen at once (no animation) and tells the listener.
     */
    public void setToScreen(int whichScreen) {
        // With no children the bound is −1, so the clamp still yields 0. Unlike snapToScreen, the
        // listener is told even when the screen is unchanged.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        if (!mScroller.isFinished())
            mScroller.abortAnimation();
        mCurScreen = whichScreen;
        scrollTo(whichScreen * getWidth(), 0);
        if (mListener != null)
            mListener.onScreenChanged(whichScreen);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is measured exactly to this view's size, whatever its own layout params say.
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        // Re-aligns to the current screen after a size change, for example when a jump made before
        // the first layout scrolled with a width of 0; it is skipped while an animation or drag is
        // moving the content.
        if (mScroller.isFinished() && !mDragging)
            scrollTo(mCurScreen * width, 0);
    }

    @Override
    public void computeScroll() {
        // The framework calls this while drawing; each frame moves to the Scroller's position and
        // asks for another until the animation ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                // A press during a snap animation is intercepted at once, so the finger takes over
                // the moving content.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX), dy = Math.abs(ev.getY() - mDownY);
                // The gesture is claimed only with more than one screen, past the touch slop, and
                // more horizontal than vertical. mLastX is reset so the drag starts from here
                // without a jump.
                if (getChildCount() > 1 && dx > mTouchSlop && dx > dy) {
                    mDragging = true;
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent instead of the child.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is obtained lazily and recycled on up or cancel, so each gesture gets a
        // fresh one.
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished())
                    mScroller.abortAnimation();
                mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Previous x minus current x: a finger moving left gives a positive delta and
                // scrolls toward the next screen. The target is clamped to the range 0 to
                // (n−1)·width.
                int delta = (int) (mLastX - ev.getX());
                mLastX = ev.getX();
                int max = (getChildCount() - 1) * getWidth();
                int target = Math.max(0, Math.min(max, getScrollX() + delta));
                scrollTo(target, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                int whichScreen;
                // A positive velocity means the finger moved right, so the previous screen is
                // chosen. Otherwise the screen under the centre is chosen: with width 1000 and
                // scrollX 1600, (1600+500)/1000 = 2.
                if (velocity > SNAP_VELOCITY && mCurScreen > 0)
                    whichScreen = mCurScreen - 1;
                else if (velocity < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1)
                    whichScreen = mCurScreen + 1;
                else
                    whichScreen = getWidth() == 0 ? mCurScreen : (getScrollX() + getWidth() / 2) / getWidth();
                snapToScreen(whichScreen);
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                break;
        }
        return true;
    }

    private void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int dx = whichScreen * getWidth() - getScrollX();
        // The duration is twice the distance in ms, capped at 400: a 150 px move takes 300 ms, and
        // a 900 px move takes 400 ms.
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 400));
        invalidate();
        // The listener is told only when the screen actually changes.
        boolean changed = whichScreen != mCurScreen;
        mCurScreen = whichScreen;
        if (changed && mListener != null)
            mListener.onScreenChanged(whichScreen);
    }
}
