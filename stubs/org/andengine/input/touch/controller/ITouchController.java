package org.andengine.input.touch.controller;

import android.view.MotionEvent;

import org.andengine.engine.handler.IUpdateHandler;

/**
 * Stand-in for the AndEngine 2D engine's ITouchController (no drawing): takes the view's motion
 * events and hands them to its callback when the engine updates it.
 */
public interface ITouchController extends IUpdateHandler {
	public void onHandleMotionEvent(final MotionEvent pMotionEvent);

	public void setTouchEventCallback(final ITouchEventCallback pTouchEventCallback);
}
