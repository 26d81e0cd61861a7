package com.belletor.dispatch.view.pulltorefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A RecyclerView inside a SwipeRefreshLayout: pulling down at the top refreshes (the
 * OnRefreshListener), scrolling to the bottom asks the PagingableListener for more items while
 * more are reported.
 */
public class PullToRefreshRecyclerView extends SwipeRefreshLayout {

    public interface PagingableListener {
        void onLoadMoreItems();
    }

    private final RecyclerView mRecyclerView;
    private PagingableListener mPagingableListener;
    private boolean mLoading = false;
    private boolean mHasMoreItems = false;

    public PullToRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && mHasMoreItems && !mLoading && mPagingableListener != null
                        && !recyclerView.canScrollVertically(1)) {
                    mLoading = true;
                    mPagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setSwipeEnable(boolean enable) {
        setEnabled(enable);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public void setPagingableListener(PagingableListener listener) {
        mPagingableListener = listener;
    }

    public void smoothScrollToPosition(int position) {
        mRecyclerView.smoothScrollToPosition(position);
    }

    public void scrollToPosition(int position) {
        mRecyclerView.scrollToPosition(position);
    }

    public void setOnRefreshComplete() {
        setRefreshing(false);
    }

    /**
     * Ends a load; hasMoreItems says whether reaching the bottom may ask for more.
     * needSetSelection is accepted for the callers' form; the list keeps its position.
     */
    public void onFinishLoading(boolean hasMoreItems, boolean needSetSelection) {
        mHasMoreItems = hasMoreItems;
        mLoading = false;
    }
}
