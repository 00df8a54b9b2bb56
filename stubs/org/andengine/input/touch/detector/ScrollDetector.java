package org.andengine.input.touch.detector;

import org.andengine.input.touch.TouchEvent;

/**
 * Stand-in for the AndEngine 2D engine's ScrollDetector (no drawing): follows one pointer from its
 * ACTION_DOWN; once it has moved more than the trigger distance along x or y it reports the start,
 * then each further move, then the finish on ACTION_UP/ACTION_CANCEL, each with the distance since
 * the previously reported point.
 */
public class ScrollDetector extends BaseDetector {
	private static final int POINTER_ID_NONE = -1;

	private final float mTriggerScrollMinimumDistance;
	private final IScrollDetectorListener mScrollDetectorListener;
	private int mPointerID = POINTER_ID_NONE;
	private boolean mTriggering;
	private float mLastX;
	private float mLastY;

	public ScrollDetector(final float pTriggerScrollMinimumDistance, final IScrollDetectorListener pScrollDetectorListener) {
		this.mTriggerScrollMinimumDistance = pTriggerScrollMinimumDistance;
		this.mScrollDetectorListener = pScrollDetectorListener;
	}

	@Override
	public void reset() {
		this.mTriggering = false;
		this.mPointerID = POINTER_ID_NONE;
	}

	@Override
	protected boolean onManagedTouchEvent(final TouchEvent pSceneTouchEvent) {
		final float x = pSceneTouchEvent.getX();
		final float y = pSceneTouchEvent.getY();
		final int pointerID = pSceneTouchEvent.getPointerID();
		switch(pSceneTouchEvent.getAction()) {
			case TouchEvent.ACTION_DOWN:
				this.prepare(pointerID, x, y);
				return true;
			case TouchEvent.ACTION_MOVE:
				if(this.mPointerID == POINTER_ID_NONE) {
					this.prepare(pointerID, x, y);
					return true;
				} else if(this.mPointerID == pointerID) {
					final float distanceX = x - this.mLastX;
					final float distanceY = y - this.mLastY;
					if(this.mTriggering) {
						this.mScrollDetectorListener.onScroll(this, pointerID, distanceX, distanceY);
					} else if(Math.abs(distanceX) > this.mTriggerScrollMinimumDistance || Math.abs(distanceY) > this.mTriggerScrollMinimumDistance) {
						this.mTriggering = true;
						this.mScrollDetectorListener.onScrollStarted(this, pointerID, distanceX, distanceY);
					} else {
						return true;
					}
					this.mLastX = x;
					this.mLastY = y;
					return true;
				}
				return false;
			case TouchEvent.ACTION_UP:
			case TouchEvent.ACTION_CANCEL:
				if(this.mPointerID == pointerID) {
					if(this.mTriggering) {
						this.mScrollDetectorListener.onScrollFinished(this, pointerID, x - this.mLastX, y - this.mLastY);
					}
					this.reset();
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	private void prepare(final int pPointerID, final float pX, final float pY) {
		this.mPointerID = pPointerID;
		this.mTriggering = false;
		this.mLastX = pX;
		this.mLastY = pY;
	}

	public interface IScrollDetectorListener {
		public void onScrollStarted(final ScrollDetector pScollDetector, final int pPointerID, final float pDistanceX, final float pDistanceY);

		public void onScroll(final ScrollDetector pScollDetector, final int pPointerID, final float pDistanceX, final float pDistanceY);

		public void onScrollFinished(final ScrollDetector pScollDetector, final int pPointerID, final float pDistanceX, final float pDistanceY);
	}
}
