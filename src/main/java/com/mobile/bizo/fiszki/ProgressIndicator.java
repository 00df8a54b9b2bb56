/*
 * Holds a numeric progress value from 0 to maxProgress and pushes it to an IProgressEntity as a
 * 0..1 fraction. The constructor links the two both ways and pushes the initial zero. setProgress
 * and changeProgress clamp the value, update the entity and notify an optional listener.
 * setChangingRate registers a repeating timer on the entity that adds a fixed step each period
 * until it is disabled, while the paused flag skips steps.
 */
package com.mobile.bizo.fiszki;

import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;

public class ProgressIndicator
{
	private IProgressEntity progressEntity;

	private Engine engine;
	private Scene scene;

	private float progress;
	private float maxProgress = 100f;

	private TimerHandler changeTimerHandler;
	private boolean changeTimerPaused = false;

	private onProgressChangedListener progressChangedListener;
	
	public ProgressIndicator(IProgressEntity progressEntity, Engine engine, Scene scene)
	{
		this.progressEntity = progressEntity;
		this.engine = engine;
		this.scene = scene;
		progressEntity.setProgressIndicator(this);
		setProgress(0f);
	}

	public void setMaxProgress(float maxProgress)
	{
		// The entity is not updated here, so it keeps the old fraction until the next setProgress.
		this.maxProgress = maxProgress;
	}
	
	public float getMaxProgress()
	{
		return maxProgress;
	}

	public synchronized void setProgress(float progress)
	{
		float clampedProgress = Math.max(0, Math.min(maxProgress, progress));
		this.progress = clampedProgress;
		// A maxProgress of 0 sends 0 rather than dividing by zero. With a max of 100, an input of
		// 150 is stored as 100 and sent as 1.0.
		progressEntity.updateProgress(maxProgress != 0 ? clampedProgress / maxProgress : 0);
		
		if (progressChangedListener != null)
		{
			progressChangedListener.onProgressChanged(progress);
			// Fires on every call whose argument is at or above the maximum, including repeated
			// calls while already full.
			if (progress >= maxProgress)
			{
				progressChangedListener.onProgressFilled();
			}
		}
	}

	public float getProgress()
	{
		return progress;
	}

	public synchronized void changeProgress(float progressChange)
	{
		// Synchronised like setProgress, so the read of progress and the write back happen without
		// another synchronised change in between.
		setProgress(progress + progressChange);
	}

	public void setChangingRate(final float progressChange, float time)
	{
		// Replaces any running timer, so only one changing rate is ever active.
		disableChangingRate();

		changeTimerHandler = new TimerHandler(time, true, new ITimerCallback()
		{
			@Override
			public void onTimePassed(TimerHandler pTimerHandler)
			{
				// A pause skips the step but leaves the timer running, so steps resume on the next
				// period after unpausing.
				if (!changeTimerPaused)
				{
					changeProgress(progressChange);
				}
			}
		});

		progressEntity.registerUpdateHandler(changeTimerHandler);
	}
	
	public void setChangingRatePaused(boolean paused)
	{
		changeTimerPaused = paused;
	}

	public void disableChangingRate()
	{
		if (changeTimerHandler != null)
		{
			progressEntity.unregisterUpdateHandler(changeTimerHandler);
			changeTimerHandler = null;
		}
	}

	public void setOnProgressChangedListener(onProgressChangedListener listener)
	{
		this.progressChangedListener = listener;
	}
	
	public interface onProgressChangedListener
	{
		public void onProgressChanged(float progress);
		public void onProgressFilled();
	}
}
