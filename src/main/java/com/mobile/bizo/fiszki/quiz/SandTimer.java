/*
 * Hourglass widget built from four frame animations: running sand, a success animation, and a
 * failure animation followed by a rotation. run starts the running animation, with frame timings
 * chosen so it lasts about the given time. onAnswer stops it and registers a timer on the game
 * scene. After a delay, the timer plays the success or failure sequence so that it ends near the
 * allowed answer time. stopAnimations unregisters that timer and stops all four animations, so a
 * pending result animation does not start afterwards.
 */
package com.mobile.bizo.fiszki.quiz;

import java.util.Arrays;

import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.AnimatedSprite.IAnimationListener;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SandTimer extends Entity {
	/**
	 * Durations in seconds of each result sequence; onAnswer subtracts them from the allowed
	 * answer time to choose its start delay.
	 */
	private static final float ROTATE_TIME = 0.6f;
	private static final float GOOD_TIME = 1.0f;
	private static final float WRONG_TIME = 0.6f;
	
	private AnimatedSprite running;
	private AnimatedSprite good;
	private AnimatedSprite wrong;
	private AnimatedSprite rotate;
	
	/**
	 * One duration in milliseconds per frame; the constructor fixes the lengths, and the values
	 * are recomputed before each animate call.
	 */
	private long[] runningDurations;
	private long[] goodDurations;
	private long[] wrongDurations;
	private long[] rotateDurations;
	private Scene gameScene;
	private TimerHandler answerTimerHandler;
	
	public SandTimer(float pX, float pY, TiledTextureRegion running, TiledTextureRegion rotate,
			TiledTextureRegion good, TiledTextureRegion wrong, Scene gameScene, Engine engine,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY);
		
		this.gameScene = gameScene;
		
		this.running = new AnimatedSprite(0, 0, running, pVertexBufferObjectManager);
		runningDurations = new long[27];
		this.attachChild(this.running);
		
		this.good = new AnimatedSprite(0, 0, good, pVertexBufferObjectManager);
		goodDurations = new long[12];
		this.attachChild(this.good);
		
		this.wrong = new AnimatedSprite(0, 0, wrong, pVertexBufferObjectManager);
		wrongDurations = new long[8];
		this.attachChild(this.wrong);
		
		this.rotate = new AnimatedSprite(0, 0, rotate, pVertexBufferObjectManager);
		rotateDurations = new long[8];
		this.attachChild(this.rotate);
		
		// Only the result sprites are hidden; the running sprite stays visible.
		this.hide();
	}
	
	private void hide() {
		this.rotate.setVisible(false);
		this.good.setVisible(false);
		this.wrong.setVisible(false);
	}
	
	public void run(float time) {
		this.hide();
		this.running.setVisible(true);
		
		// Linear ramp: frames start at firstDuration ms and shrink by spacing toward about 10 ms,
		// so the total is about 27 × (firstDuration + 10) / 2 = 1000 × time ms. For time = 2.7 s,
		// firstDuration = 2000 × 2.7 / 27 - 10 = 190 and spacing = (10 - 190) / 26 = -6 after
		// integer division. That gives 190, 184, 178 …, so the sand falls slowly at first and then
		// faster.
		int firstDuration = (int)(2000 * time / runningDurations.length - 10);
		int spacing = (10 - firstDuration) / (runningDurations.length - 1);
		
		runningDurations[0] = firstDuration;
		for(int i = 1; i < runningDurations.length - 1; i++) {
			runningDurations[i] = runningDurations[i - 1] + spacing;
		}
		
		running.animate(runningDurations, 0, runningDurations.length - 1, false);
	}
	
	public void onAnswer(final boolean correct, float allowedAnswerTime, boolean drawLastFrame) {
		if(drawLastFrame) {
			running.stopAnimation(runningDurations.length - 1);
		}
		else {
			running.stopAnimation();
		}
		
		running.stopAnimation();
		// The delay makes the result sequence finish at allowedAnswerTime but is never under 0.5
		// s: with 2.0 s allowed, a correct answer waits 1.0 s and a wrong one waits 2.0 - 1.2 =
		// 0.8 s.
		float afterTime = Math.max(0.5f, allowedAnswerTime - (correct ? GOOD_TIME : (ROTATE_TIME + WRONG_TIME)));
		answerTimerHandler = new TimerHandler(afterTime, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(correct) {
					good.setVisible(true);
					// 12 frames of 1000 / 12 = 83 ms give roughly the 1 s GOOD_TIME.
					Arrays.fill(goodDurations, (long)(1000 / goodDurations.length));
					good.animate(goodDurations, 0, goodDurations.length - 1, false);
				}
				else {
					wrong.setVisible(true);
					// 1200 ms spread over 16 frames gives 75 ms each, so the 8 wrong frames and
					// the 8 rotate frames take 0.6 s apiece, matching WRONG_TIME and ROTATE_TIME.
					Arrays.fill(wrongDurations, (long)(1000 * (ROTATE_TIME + WRONG_TIME) / (wrongDurations.length + rotateDurations.length)));
					wrong.animate(wrongDurations, 0, wrongDurations.length - 1, false, new IAnimationListener() {
						@Override
						public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {}
						
						@Override
						public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}
						
						@Override
						public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {}
						
						@Override
						public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
							rotate.setVisible(true);
							// The rotation reuses the wrong-frame duration and starts only once
							// the wrong sequence has finished.
							Arrays.fill(rotateDurations, wrongDurations[0]);
							rotate.animate(rotateDurations, 0, rotateDurations.length - 1, false, new IAnimationListener() {
								@Override
								public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
									// Hiding the wrong sprite here swaps it for the rotation as
									// the rotation starts.
									wrong.setVisible(false);
								}
								
								@Override
								public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}
								
								@Override
								public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {}
								
								@Override
								public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {}
							});
						}
					});
				}
				
				// Hides the sand once the result sequence begins.
				running.setVisible(false);
			}
		});
		
		gameScene.registerUpdateHandler(answerTimerHandler);
	}
	
	public void stopAnimations() { 
		// Removes the pending result timer so it cannot start an animation after the round is
		// stopped.
		gameScene.unregisterUpdateHandler(answerTimerHandler);
		running.stopAnimation();
		good.stopAnimation();
		wrong.stopAnimation();
		rotate.stopAnimation();
	}
}
