/*
 * Reports which adapter position a SnapHelper has snapped a RecyclerView to, calling the listener
 * only when that position differs from the last one seen. The chosen Behavior decides whether the
 * check runs on every scroll step or only when scrolling comes to rest. Both paths go through
 * maybeNotifySnapPositionChange, which gets the current position from getSnapPosition and stores
 * it in snapPosition for the next comparison.
 */
package com.mobile.bizo.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Example usage:
 * PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
 * pagerSnapHelper.attachToRecyclerView(recyclerView);
 * recyclerView.addOnScrollListener(new RecyclerViewSnapScrollListener(
 * 			pagerSnapHelper,
 * 			RecyclerViewSnapScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE,
 * 			new RecyclerViewSnapScrollListener.OnSnapPositionChangeListener() {
 * 				@Override
 * 				public void onSnapPositionChange(int position) {
 *
 * 				}
 * 			}));
 */
public class RecyclerViewSnapScrollListener extends RecyclerView.OnScrollListener {

    public static enum Behavior {
        /** Notify on {@link #onScrolled(RecyclerView, int, int)} callback */
        NOTIFY_ON_SCROLL,

        /** Notify on {@link #onScrollStateChanged(RecyclerView, int)} callback when state is SCROLL_STATE_IDLE */
        NOTIFY_ON_SCROLL_STATE_IDLE
    }

    public interface OnSnapPositionChangeListener {
        /** Callback will be called only when there is a new snap view */
        void onSnapPositionChange(int position);
    }

    private SnapHelper snapHelper;
    private Behavior behavior;
    private OnSnapPositionChangeListener onSnapPositionChangeListener;

    /**
     * Starts at NO_POSITION, so the first real snap position found is always reported.
     */
    private int snapPosition = RecyclerView.NO_POSITION;

    public RecyclerViewSnapScrollListener(SnapHelper snapHelper, Behavior behavior,
                                          OnSnapPositionChangeListener onSnapPositionChangeListener) {
        this.snapHelper = snapHelper;
        this.behavior = behavior;
        this.onSnapPositionChangeListener = onSnapPositionChangeListener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // This runs on every scroll step; the change check keeps repeated positions from reaching
        // the listener.
        if (behavior == Behavior.NOTIFY_ON_SCROLL) {
            maybeNotifySnapPositionChange(recyclerView);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (behavior == Behavior.NOTIFY_ON_SCROLL_STATE_IDLE
                && newState == RecyclerView.SCROLL_STATE_IDLE) {
            maybeNotifySnapPositionChange(recyclerView);
        }
    }

    void maybeNotifySnapPositionChange(RecyclerView recyclerView) {
        int snapPosition = getSnapPosition(recyclerView, snapHelper);
        boolean snapPositionChanged = this.snapPosition != snapPosition;
        // A move to NO_POSITION, for example when no snap view is found, also counts as a change
        // and is reported.
        if (snapPositionChanged) {
            if (onSnapPositionChangeListener != null) {
                onSnapPositionChangeListener.onSnapPositionChange(snapPosition);
            }
            // The position is stored even when no listener is set.
            this.snapPosition = snapPosition;
        }
    }

    int getSnapPosition(RecyclerView recyclerView, SnapHelper snapHelper) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // A missing layout manager and a missing snap view both map to NO_POSITION.
        if (layoutManager == null) return RecyclerView.NO_POSITION;
        View snapView = snapHelper.findSnapView(layoutManager);
        if (snapView == null) return RecyclerView.NO_POSITION;
        return layoutManager.getPosition(snapView);
    }
}
