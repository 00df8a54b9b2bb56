/*
 * Detects taps while allowing small vertical jitter. It records the pointer and the Y position on
 * touch down, then tracks the largest vertical distance reached during moves. When that pointer
 * lifts or is cancelled, the listener gets a click only if the distance stayed within
 * maxHeightDiff.
 */
package com.mobile.bizo.fiszki.app;

import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.BaseDetector;

public class ScrollClickDetector extends BaseDetector {
    /**
     * -1 means no press is being tracked.
     */
    private int mPointerID = -1;

    // ===========================================================
    // Fields
    // ===========================================================

    private float maxHeightDiff;
    private final IClickDetectorListener mClickDetectorListener;
    
    private float downY;
    /**
     * Largest absolute Y distance from downY seen since the last touch down; move events from any
     * pointer update it.
     */
    private float maxDetectedHeightDiff;

    // ===========================================================
    // Constructors
    // ===========================================================

    public ScrollClickDetector(final float maxHeightDiff, final IClickDetectorListener pClickDetectorListener) {
        this.maxHeightDiff = maxHeightDiff;
        this.mClickDetectorListener = pClickDetectorListener;
    }

    @Override
    public void reset() {
        // downY is not cleared, because prepareClick sets it again on the next touch down.
        this.mPointerID = -1;
        this.maxDetectedHeightDiff = 0;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public boolean onManagedTouchEvent(final TouchEvent pSceneTouchEvent) {
        final int action = pSceneTouchEvent.getAction();
        switch (action) {
            case TouchEvent.ACTION_DOWN:
                this.prepareClick(pSceneTouchEvent);
                return true;
            case TouchEvent.ACTION_MOVE:
                final float y = pSceneTouchEvent.getY();
                // Example: with maxHeightDiff 10 and a touch down at y=100, moves to 108 and 95
                // leave the maximum at 8, so lifting counts as a click; a move to 115 raises it to
                // 15, and no click follows.
                this.maxDetectedHeightDiff = Math.max(this.maxDetectedHeightDiff, Math.abs(y - this.downY));
                return true;
            case TouchEvent.ACTION_UP:
            // ACTION_CANCEL is handled like ACTION_UP, so a cancelled press that stayed within the
            // limit also calls onClick.
            case TouchEvent.ACTION_CANCEL:
                // Releases from a pointer other than the one that pressed are ignored and return
                // false.
                if (this.mPointerID == pSceneTouchEvent.getPointerID()) {
                    boolean ret;
                    if (this.maxDetectedHeightDiff <= this.maxHeightDiff) {
                        this.mClickDetectorListener.onClick(this, pSceneTouchEvent);
                        ret=true;
                    }else ret=false;
                    // Cleared in both branches, so a later release without a new touch down fires
                    // nothing.
                    this.mPointerID = -1;
                    return ret;
                } else {
                    return false;
                }
        }
        return false;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private void prepareClick(final TouchEvent pSceneTouchEvent) {
        this.mPointerID = pSceneTouchEvent.getPointerID();
        this.downY = pSceneTouchEvent.getY();
        this.maxDetectedHeightDiff = 0;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public static interface IClickDetectorListener {
        public void onClick(final ScrollClickDetector pClickDetector, final TouchEvent pSceneTouchEvent);
    }
}
