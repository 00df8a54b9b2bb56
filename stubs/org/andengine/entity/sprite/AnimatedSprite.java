/*
 * Only a yes-or-no loop flag is kept, so the listener is always given LOOP_CONTINUOUS or 0 as loop
 * counts, while AndEngine's AnimatedSprite also accepts a number of loops to play and counts them
 * down.
 */
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Stand-in for the AndEngine 2D engine's AnimatedSprite (no drawing). Each update (after the entity
 * part) advances the running animation by the elapsed time. Frame durations are in milliseconds, one
 * per frame; frames are tiles in row-by-row order from the first tile, or the given tile list. The
 * listener hears of the start on the first update, of each frame change (animation frame indexes),
 * of each finished loop, and of the end of a non-looping animation, which stays on its last frame.
 */
public class AnimatedSprite extends TiledSprite {
	public static final int LOOP_CONTINUOUS = -1;
	private static final long NANOSECONDS_PER_MILLISECOND = 1000000;

	private boolean mAnimationRunning;
	private boolean mAnimationStartedReported;
	private int mAnimationGeneration;
	private long[] mFrameDurations;
	private int[] mFrames;
	private int mFirstTileIndex;
	private int mFrameCount;
	private boolean mLoop;
	private long mAnimationDuration;
	private long mAnimationProgress;
	private int mCurrentFrameIndex;
	private IAnimationListener mAnimationListener;

	public AnimatedSprite(final float pX, final float pY, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public AnimatedSprite(final float pX, final float pY, final float pWidth, final float pHeight, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public boolean isAnimationRunning() {
		return this.mAnimationRunning;
	}

	public void animate(final long pFrameDurationEach) {
		this.animate(pFrameDurationEach, true);
	}

	public void animate(final long pFrameDurationEach, final boolean pLoop) {
		this.animate(pFrameDurationEach, pLoop, null);
	}

	public void animate(final long pFrameDurationEach, final boolean pLoop, final IAnimationListener pAnimationListener) {
		final long[] frameDurations = new long[this.getTileCount()];
		java.util.Arrays.fill(frameDurations, pFrameDurationEach);
		this.animate(frameDurations, pLoop, pAnimationListener);
	}

	public void animate(final long[] pFrameDurations, final boolean pLoop) {
		this.animate(pFrameDurations, pLoop, null);
	}

	public void animate(final long[] pFrameDurations, final boolean pLoop, final IAnimationListener pAnimationListener) {
		this.animate(pFrameDurations, 0, pFrameDurations.length - 1, pLoop, pAnimationListener);
	}

	public void animate(final long[] pFrameDurations, final int pFirstTileIndex, final int pLastTileIndex, final boolean pLoop) {
		this.animate(pFrameDurations, pFirstTileIndex, pLastTileIndex, pLoop, null);
	}

	public void animate(final long[] pFrameDurations, final int pFirstTileIndex, final int pLastTileIndex, final boolean pLoop, final IAnimationListener pAnimationListener) {
		this.startAnimation(pFrameDurations, null, pFirstTileIndex, pLastTileIndex - pFirstTileIndex + 1, pLoop, pAnimationListener);
	}

	public void animate(final long[] pFrameDurations, final int[] pFrames, final boolean pLoop) {
		this.animate(pFrameDurations, pFrames, pLoop, null);
	}

	public void animate(final long[] pFrameDurations, final int[] pFrames, final boolean pLoop, final IAnimationListener pAnimationListener) {
		this.startAnimation(pFrameDurations, pFrames, 0, pFrames.length, pLoop, pAnimationListener);
	}

	private void startAnimation(final long[] pFrameDurations, final int[] pFrames, final int pFirstTileIndex, final int pFrameCount, final boolean pLoop, final IAnimationListener pAnimationListener) {
		if(pFrameDurations.length != pFrameCount) {
			throw new IllegalArgumentException("pFrameDurations must have one duration per frame (" + pFrameCount + ").");
		}
		this.mFrameDurations = pFrameDurations;
		this.mFrames = pFrames;
		this.mFirstTileIndex = pFirstTileIndex;
		this.mFrameCount = pFrameCount;
		this.mLoop = pLoop;
		this.mAnimationListener = pAnimationListener;
		this.mAnimationDuration = 0;
		for(final long frameDuration : pFrameDurations) {
			this.mAnimationDuration += frameDuration * NANOSECONDS_PER_MILLISECOND;
		}
		this.mAnimationProgress = 0;
		this.mCurrentFrameIndex = 0;
		this.mAnimationStartedReported = false;
		this.mAnimationGeneration++;
		this.mAnimationRunning = true;
		this.setCurrentTileIndex(this.getTileIndex(0));
	}

	public void stopAnimation() {
		this.mAnimationRunning = false;
		this.mAnimationGeneration++;
	}

	public void stopAnimation(final int pTileIndex) {
		this.stopAnimation();
		this.setCurrentTileIndex(pTileIndex);
	}

	private int getTileIndex(final int pFrameIndex) {
		return (this.mFrames != null) ? this.mFrames[pFrameIndex] : this.mFirstTileIndex + pFrameIndex;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if(!this.mAnimationRunning) {
			return;
		}
		final int generation = this.mAnimationGeneration;
		final IAnimationListener listener = this.mAnimationListener;
		if(!this.mAnimationStartedReported) {
			this.mAnimationStartedReported = true;
			if(listener != null) {
				listener.onAnimationStarted(this, this.mLoop ? LOOP_CONTINUOUS : 0);
				if(generation != this.mAnimationGeneration) {
					return;
				}
			}
		}
		this.mAnimationProgress += Math.round(pSecondsElapsed * 1e9);
		boolean finished = false;
		while(this.mAnimationProgress >= this.mAnimationDuration) {
			if(!this.mLoop) {
				finished = true;
				break;
			}
			if(this.mAnimationDuration <= 0) {
				this.mAnimationProgress = 0;
				break;
			}
			this.mAnimationProgress -= this.mAnimationDuration;
			if(listener != null) {
				listener.onAnimationLoopFinished(this, LOOP_CONTINUOUS, LOOP_CONTINUOUS);
				if(generation != this.mAnimationGeneration) {
					return;
				}
			}
		}
		final int frameIndex = finished ? this.mFrameCount - 1 : this.getFrameIndex(this.mAnimationProgress);
		if(frameIndex != this.mCurrentFrameIndex) {
			final int oldFrameIndex = this.mCurrentFrameIndex;
			this.mCurrentFrameIndex = frameIndex;
			this.setCurrentTileIndex(this.getTileIndex(frameIndex));
			if(listener != null) {
				listener.onAnimationFrameChanged(this, oldFrameIndex, frameIndex);
				if(generation != this.mAnimationGeneration) {
					return;
				}
			}
		}
		if(finished) {
			this.mAnimationRunning = false;
			if(listener != null) {
				listener.onAnimationFinished(this);
			}
		}
	}

	private int getFrameIndex(final long pAnimationProgress) {
		long frameEnd = 0;
		for(int i = 0; i < this.mFrameCount; i++) {
			frameEnd += this.mFrameDurations[i] * NANOSECONDS_PER_MILLISECOND;
			if(pAnimationProgress < frameEnd) {
				return i;
			}
		}
		return this.mFrameCount - 1;
	}

	public interface IAnimationListener {
		public void onAnimationStarted(final AnimatedSprite pAnimatedSprite, final int pInitialLoopCount);

		public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex);

		public void onAnimationLoopFinished(final AnimatedSprite pAnimatedSprite, final int pRemainingLoopCount, final int pInitialLoopCount);

		public void onAnimationFinished(final AnimatedSprite pAnimatedSprite);
	}
}
