/*
 * A transparent touch area that turns touch events into clicks while tracking a NORMAL, PRESSED or
 * DISABLED state. onAreaTouched presses on action down and releases when the touch is cancelled or
 * leaves the bounds. On action up it reports a click to the listener, by default only if a press
 * is still active.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class ClickableRectangle extends Rectangle {

    protected OnClickListener mOnClickListener;
    protected boolean mEnabled = true;
    /**
     * Starts null, so isPressed is false and getState returns null until a touch or setEnabled
     * changes it.
     */
    protected State mState;

    protected boolean isActionDownRequiredToClick = true;

    public enum State {
        NORMAL,
        PRESSED,
        DISABLED;
    }

    public ClickableRectangle(float pX, float pY, float pWidth, float pHeight,
            VertexBufferObjectManager pVertexBufferObjectManager,
            OnClickListener pOnClickListener) {
        super(pX, pY, pWidth, pHeight, pVertexBufferObjectManager);
        this.setColor(Color.TRANSPARENT);

        mOnClickListener = pOnClickListener;
    }

    public ClickableRectangle(float pX, float pY, float pWidth, float pHeight,
            VertexBufferObjectManager pVertexBufferObjectManager) {
        this(pX, pY, pWidth, pHeight, pVertexBufferObjectManager, null);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean pEnabled) {
        mEnabled = pEnabled;

        // Re-enabling only leaves DISABLED; a PRESSED or null state is kept as is.
        if (mEnabled && mState == State.DISABLED) {
            changeState(State.NORMAL);
        } else if (!mEnabled) {
            changeState(State.DISABLED);
        }
    }

    public boolean isPressed() {
        return (mState == State.PRESSED);
    }

    public State getState() {
        return mState;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setActionDownRequiredToClick(boolean requireActionDownBeforeClick) {
        this.isActionDownRequiredToClick = requireActionDownBeforeClick;
    }

    @Override
    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
            float pTouchAreaLocalY) {
        // The event is not consumed here, so it can reach whatever else handles it.
        if (!isEnabled()) {
            changeState(State.DISABLED);
            return false;
        }

        if (pSceneTouchEvent.isActionDown()) {
            changeState(State.PRESSED);
        } else if (pSceneTouchEvent.isActionCancel()
                || !contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
            changeState(State.NORMAL);
        } else if (pSceneTouchEvent.isActionUp()) {
            // With the requirement turned off, an up inside the area clicks even when the press
            // began elsewhere.
            if (!isActionDownRequiredToClick || mState == State.PRESSED) {
                changeState(State.NORMAL);
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(this, pTouchAreaLocalX, pTouchAreaLocalY);
                }
            }
        }

        // Every event on an enabled area is reported as handled.
        return true;
    }

    @Override
    public boolean contains(float pX, float pY) {
        // A hidden area contains no point, so an up on it always falls into the release branch and
        // never clicks.
        if (!this.isVisible()) {
            return false;
        }

        return super.contains(pX, pY);
    }

    protected void changeState(State pState) {
        if (pState == mState)
            return;

        mState = pState;
    }

    public interface OnClickListener {
        public void onClick(ClickableRectangle pClickableRectangle, float pTouchAreaLocalX, float pTouchAreaLocalY);
    }
}
