/*
 * A ListView that loads more when pulled down at its top: the pull calls onPullRefresh once and
 * shows the loading header until onRefreshComplete.
 */
package com.t4f.aics.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.t4f.aics.utils.ResourceUtil;

public class PullToRefreshListView extends ListView {
    /**
     * How far, in dp, a pull must go before it loads.
     */
    private static final int PULL_DISTANCE_DP = 48;

    public interface OnRefreshListener {
        void onPullRefresh();

        void onLoadMore();
    }

    private final View refreshingView;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    /**
     * Where the current pull started, or -1 when the touch did not start at the top.
     */
    private float pullStartY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View header = LayoutInflater.from(context)
                .inflate(ResourceUtil.getLayout(context, "t4f_aics_layout_pull_refresh_header"), this, false);
        refreshingView = header.findViewById(ResourceUtil.getId(context, "t4f_aics_pull_refresh_loading"));
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        refreshingView.setVisibility(View.GONE);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = isAtTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                float pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                if (pullStartY >= 0 && !refreshing && event.getY() - pullStartY > pullDistance) {
                    refreshing = true;
                    refreshingView.setVisibility(View.VISIBLE);
                    if (onRefreshListener != null) {
                        onRefreshListener.onPullRefresh();
                    }
                }
                break;
            default:
                pullStartY = -1;
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
