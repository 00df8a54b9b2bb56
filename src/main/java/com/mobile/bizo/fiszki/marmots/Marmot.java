/*
 * Wraps one animated sprite whose tile sheet holds the rise frames 0 to 6, a blink tile, two
 * talking tiles and three answer tiles. Show plays tiles 0 to 6 forward and hide plays them
 * backward, both through the same frame arrays and once only. The animation listeners pass their
 * completion to overridable hooks and then to the move listener. Every state query reads the
 * sprite's current tile, so the tile index is the marmot's only state.
 */
package com.mobile.bizo.fiszki.marmots;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Marmot extends Entity
{
	public static final float SHOW_ANIMATION_DURATION = 0.25f;
	private static final int TALKING_FIRST_TILE_INDEX = 8;
	private static final int TALKING_SECOND_TILE_INDEX = 9;
	private static final int SHOW_ANIMATION_FIRST_TILE_INDEX = 0;
	private static final int SHOW_ANIMATION_LAST_TILE_INDEX = 6;
	private static final int HIDE_TILE_INDEX = 0;
	private static final int BLINKING_TILE_INDEX = 7;
	private static final int GOOD_ANSWER_TILE_INDEX = 10;
	private static final int WRONG_ANSWER_TILE_INDEX = 11;
	private static final int CORRECTED_ANSWER_TILE_INDEX = 12;
	/**
	 * One duration per rise frame, 7 entries, filled in the constructor.
	 */
	private long[] animationFramesDurations = new long[SHOW_ANIMATION_LAST_TILE_INDEX - SHOW_ANIMATION_FIRST_TILE_INDEX + 1];
	/**
	 * Shared frame buffer that show and hide refill before each move.
	 */
	private int[] animationFramesIndices = new int[SHOW_ANIMATION_LAST_TILE_INDEX - SHOW_ANIMATION_FIRST_TILE_INDEX + 1];
	// {first, second, first (repeat), second (repeat)}
	private long[] talkingFramesDurations = { 100, 100, 100, 200 };
	// last tile index is when animation stops
	private int[] talkingFramesIndices = { 8, 9, 8, 9 };
	protected AnimatedSprite marmot;
	protected OnMarmotMoveListener listener;

	public interface OnMarmotMoveListener
	{
		public void onShowCompleted(Marmot marmot);

		public void onHideCompleted(Marmot marmot);
	}

	/**
	 * Both listeners are rebuilt by setListener; the constructor calls setListener(null), so they
	 * are always set even without a move listener.
	 */
	protected AnimatedSprite.IAnimationListener showListener;
	protected AnimatedSprite.IAnimationListener hideListener;

	public Marmot(float x, float y, TiledTextureRegion tiledTextureRegion, VertexBufferObjectManager vertexBufferObjectManager)
	{
		super(x, y);

		marmot = new AnimatedSprite(0, 0, tiledTextureRegion, vertexBufferObjectManager);
		attachChild(marmot);

		for (int i = 0; i < animationFramesDurations.length; i++) {
			// 250/7 = 35.7, truncated to 35 ms a frame, so a rise or sink takes about 245 ms.
			animationFramesDurations[i] = (long) (250f / animationFramesDurations.length);
		}

		// Creates the two animation listeners, with no move listener yet.
		setListener(null);
	}
	
	public void setListener(OnMarmotMoveListener listener)
	{
		this.listener = listener;
		showListener = new AnimatedSprite.IAnimationListener()
		{
			@Override
			public void onAnimationStarted(AnimatedSprite animatedSprite, int initialLoopCount)
			{

			}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite animatedSprite, int remainingLoopCount, int initialLoopCount)
			{
				// nothing
			}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite animatedSprite, int oldFrameIndex, int newFrameIndex)
			{
				// nothing
			}

			@Override
			public void onAnimationFinished(AnimatedSprite animatedSprite)
			{
				onShowAnimationCompleted();
			}
		};
		hideListener = new AnimatedSprite.IAnimationListener()
		{
			@Override
			public void onAnimationStarted(AnimatedSprite animatedSprite, int initialLoopCount)
			{

			}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite animatedSprite, int remainingLoopCount, int initialLoopCount)
			{
				// nothing
			}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite animatedSprite, int oldFrameIndex, int newFrameIndex)
			{
				// nothing
			}

			@Override
			public void onAnimationFinished(AnimatedSprite animatedSprite)
			{
				onHideAnimationCompleted();
			}
		};
	}
	
	protected void onShowAnimationCompleted()
	{
		if(listener != null)
		{
			listener.onShowCompleted(this);
		}
	}
	
	protected void onHideAnimationCompleted()
	{
		if(listener != null)
		{
			listener.onHideCompleted(this);
		}
	}

	/**
	 * Every tile but 0 counts as shown, so a marmot that is rising, talking, standing or showing
	 * an answer tile is shown.
	 */
	public boolean isShowed()
	{
		return marmot.getCurrentTileIndex() != HIDE_TILE_INDEX;
	}

	protected void move(int[] frameIndices, AnimatedSprite.IAnimationListener listener)
	{
		// Plays the given frames once, with no loop, and reports the end to the listener.
		marmot.animate(animationFramesDurations, frameIndices, false, listener);
	}

	public void show()
	{
		for (int i = 0; i < animationFramesIndices.length; i++) {
			// Fills the buffer with 0..6, ending on the standing tile.
			animationFramesIndices[i] = SHOW_ANIMATION_FIRST_TILE_INDEX + i;
		}
		move(animationFramesIndices, showListener);
	}

	public void hide()
	{
		for (int i = 0; i < animationFramesIndices.length; i++) {
			// Fills the buffer with 6..0, ending on tile 0, after which isShowed is false.
			animationFramesIndices[i] = SHOW_ANIMATION_LAST_TILE_INDEX - i;
		}
		move(animationFramesIndices, hideListener);
	}

	public void hideInstantly()
	{
		marmot.stopAnimation(0);
	}

	public void startTalking()
	{
		// Loops until something else calls stopAnimation, such as setStandingTile or
		// setAnswerTile.
		marmot.animate(talkingFramesDurations, talkingFramesIndices, true);
	}

	public boolean isTalking()
	{
		int currentTileIndex = marmot.getCurrentTileIndex();
		return currentTileIndex == TALKING_FIRST_TILE_INDEX || currentTileIndex == TALKING_SECOND_TILE_INDEX;
	}

	public void setStandingTile()
	{
		// Stopping on tile 6 halts any talking loop and leaves the last rise frame shown.
		marmot.stopAnimation(SHOW_ANIMATION_LAST_TILE_INDEX);
	}

	public boolean isStandingTileSet()
	{
		return marmot.getCurrentTileIndex() == SHOW_ANIMATION_LAST_TILE_INDEX;
	}

	/**
	 * Each answer state carries the tile that setAnswerTile stops on.
	 */
	public enum MarmotAnswerState
	{
		GOOD(GOOD_ANSWER_TILE_INDEX), WRONG(WRONG_ANSWER_TILE_INDEX), CORRECTED(CORRECTED_ANSWER_TILE_INDEX);

		final int tile;

		private MarmotAnswerState(int tile)
		{
			this.tile = tile;
		}
	}

	public void setAnswerTile(MarmotAnswerState state)
	{
		// Stopping on the answer tile also ends any talking loop or rise still running.
		marmot.stopAnimation(state.tile);
	}
}
