package org.andengine.input.touch.controller;

import java.util.ArrayList;

import android.view.MotionEvent;

import org.andengine.input.touch.TouchEvent;

/**
 * Stand-in for the AndEngine 2D engine's MultiTouchController (no drawing): each motion event becomes
 * one touch event per concerned pointer (the acting pointer for down/up, every pointer for move and
 * cancel), queued and delivered to the callback on the engine's next update.
 */
public class MultiTouchController implements ITouchController {
	private final ArrayList<TouchEvent> mTouchEvents = new ArrayList<TouchEvent>();
	private ITouchEventCallback mTouchEventCallback;

	@Override
	public void setTouchEventCallback(final ITouchEventCallback pTouchEventCallback) {
		this.mTouchEventCallback = pTouchEventCallback;
	}

	@Override
	public void onHandleMotionEvent(final MotionEvent pMotionEvent) {
		final int actionIndex = pMotionEvent.getActionIndex();
		switch(pMotionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				this.queue(pMotionEvent, actionIndex, TouchEvent.ACTION_DOWN);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				this.queue(pMotionEvent, actionIndex, TouchEvent.ACTION_UP);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				for(int i = 0; i < pMotionEvent.getPointerCount(); i++) {
					this.queue(pMotionEvent, i, pMotionEvent.getActionMasked());
				}
				break;
		}
	}

	private void queue(final MotionEvent pMotionEvent, final int pPointerIndex, final int pAction) {
		final TouchEvent touchEvent = new TouchEvent(pMotionEvent.getX(pPointerIndex), pMotionEvent.getY(pPointerIndex), pAction, pMotionEvent.getPointerId(pPointerIndex));
		synchronized(this.mTouchEvents) {
			this.mTouchEvents.add(touchEvent);
		}
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		final TouchEvent[] touchEvents;
		synchronized(this.mTouchEvents) {
			touchEvents = this.mTouchEvents.toArray(new TouchEvent[this.mTouchEvents.size()]);
			this.mTouchEvents.clear();
		}
		for(final TouchEvent touchEvent : touchEvents) {
			if(this.mTouchEventCallback != null) {
				this.mTouchEventCallback.onTouchEvent(touchEvent);
			}
		}
	}

	@Override
	public void reset() {
		synchronized(this.mTouchEvents) {
			this.mTouchEvents.clear();
		}
	}
}
