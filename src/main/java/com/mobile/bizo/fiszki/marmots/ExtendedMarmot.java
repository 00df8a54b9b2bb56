/*
 * Builds one answer spot from a Marmot sprite, a hole behind it, a speaker button under both, a
 * good-answer effect sprite on top, and a click rectangle over marmot and hole. Showing runs in
 * order: the hole's opening animation plays first, and only when it finishes does the marmot's
 * rise start. Hiding is reversed: once the marmot's sink animation ends, the hole and speaker are
 * hidden and then the move listener is told. The Word is set from outside and only stored here, so
 * the marmot can be matched to an answer and its sound.
 */
package com.mobile.bizo.fiszki.marmots;

import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.data.Word;

import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class ExtendedMarmot extends Marmot
{
	public static final float HIDE_ANIMATION_DURATION = 0.75f;
	public static final float SHOW_ANIMATION_DURATION = 0.75f;
	public static final float GOOD_ANSWER_ANIMATION_DURATION = 1f;
	private static final float HOLE_HIDE_ANIMATION_DURATION = 0.5f;
	private static final float HOLE_SHOW_ANIMATION_DURATION = 0.5f;

	protected Word word;
	protected Hole hole;
	protected Speaker speaker;
	protected ClickableRectangle clickArea;
	protected AnimatedSprite goodAnswerAnimation;

	public ExtendedMarmot(float x, float y, TiledTextureRegion marmotRegion, VertexBufferObjectManager manager, Hole hole, Speaker speaker,
			TiledTextureRegion answersAnimationTileSet)
	{
		super(x, y, marmotRegion, manager);

		this.hole = hole;
		// The hole sits 32 px lower than the marmot at y 0, so the marmot peeks out above it; the
		// hole must be placed before the speaker below, whose y uses the combined height.
		hole.setPosition(0, 32);
		hole.setZIndex(0);
		attachChild(hole);

		this.speaker = speaker;
		// Centres the speaker under the hole and puts it 5 px below the lower edge of marmot and
		// hole together.
		speaker.setPosition((hole.getWidth() - speaker.getWidth()) / 2f, getMarmotWithHoleHeight() + 5);
		attachChild(speaker);

		marmot.setX(hole.getWidth() / 2f - marmot.getWidth() / 2f);
		marmot.setZIndex(1);

		// Centres the effect on the marmot's centre; e.g. a 100x120 marmot at x 20 with a 60x60
		// region gives (20+50-30, 60-30) = (40, 30).
		goodAnswerAnimation =
				new AnimatedSprite(marmot.getX() + marmot.getWidth() / 2f - answersAnimationTileSet.getWidth() / 2f, marmot.getY() + marmot.getHeight()
						/ 2f - answersAnimationTileSet.getHeight() / 2f, answersAnimationTileSet, manager);
		goodAnswerAnimation.setZIndex(2);
		attachChild(goodAnswerAnimation);

		clickArea = new ClickableRectangle(0, 0, getMarmotWithHoleWidth(), getMarmotWithHoleHeight(), manager);
		attachChild(clickArea);

		// Applies the z-indices set above, so the hole (0) draws behind the marmot (1) and the
		// effect (2) draws in front of both.
		sortChildren();
	}

	/**
	 * The extent is whichever reaches further right, the marmot with its hole or the speaker;
	 * positioning in the slots and moving off screen both rely on this.
	 */
	public float getWidth()
	{
		return Math.max(getMarmotWithHoleWidth(), speaker.getX() + speaker.getWidth());
	}

	public float getHeight()
	{
		return Math.max(getMarmotWithHoleHeight(), speaker.getY() + speaker.getHeight());
	}

	private float getMarmotWithHoleWidth()
	{
		return Math.max(hole.getX() + hole.getWidth(), marmot.getX() + marmot.getWidth());
	}

	private float getMarmotWithHoleHeight()
	{
		return Math.max(hole.getY() + hole.getHeight(), marmot.getY() + marmot.getHeight());
	}

	public ITouchArea getClickArea()
	{
		return clickArea;
	}

	/**
	 * Resets the effect to tile 0 and starts hiding the hole and speaker before super notifies the
	 * move listener.
	 */
	@Override
	protected void onHideAnimationCompleted()
	{
		goodAnswerAnimation.stopAnimation(0);
		hole.hide(HOLE_HIDE_ANIMATION_DURATION);
		speaker.hide(HOLE_HIDE_ANIMATION_DURATION);
		super.onHideAnimationCompleted();
	}

	/**
	 * One listener serves both the body rectangle and the speaker; a null listener is accepted and
	 * clicks are then ignored.
	 */
	public void setOnMarmotClickedListener(final OnClickedListener listener)
	{
		clickArea.setOnClickListener(new ClickableRectangle.OnClickListener()
		{
			@Override
			public void onClick(ClickableRectangle clickedChild, float touchX, float touchY)
			{
				if(listener != null)
				{
					listener.onMarmotClicked(ExtendedMarmot.this);
				}
			}
		});

		speaker.setOnClickListener(new org.andengine.entity.sprite.ButtonSprite.OnClickListener()
		{
			@Override
			public void onClick(ButtonSprite buttonSprite, float touchX, float touchY)
			{
				if(listener != null)
				{
					listener.onSpeakerClicked(ExtendedMarmot.this, speaker);
				}
			}
		});
	}

	public Word getWord()
	{
		return word;
	}

	public void setWord(Word word)
	{
		this.word = word;
	}

	public Speaker getSpeaker()
	{
		return speaker;
	}

	/**
	 * The marmot's own rise waits for the hole's animation to finish, so onShowCompleted fires
	 * only after both have played in turn.
	 */
	@Override
	public void show()
	{
		hole.show(HOLE_SHOW_ANIMATION_DURATION, new AnimatedSprite.IAnimationListener()
		{
			@Override
			public void onAnimationStarted(final AnimatedSprite pAnimatedSprite, final int pInitialLoopCount)
			{

			}

			@Override
			public void onAnimationLoopFinished(final AnimatedSprite pAnimatedSprite, final int pRemainingLoopCount, final int pInitialLoopCount)
			{
				// nothing
			}

			@Override
			public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex)
			{
				// nothing
			}

			@Override
			public void onAnimationFinished(final AnimatedSprite pAnimatedSprite)
			{
				ExtendedMarmot.super.show();
			}
		});
	}

	/**
	 * Unlike hide, no animation plays and no listener is called; every part is reset at once and
	 * the whole group is moved out of view.
	 */
	public void hideInstantly()
	{
		goodAnswerAnimation.stopAnimation(0);
		hole.hideInstantly();
		speaker.hideInstantly();
		super.hideInstantly();
		removeFromVisibleArea();
	}

	/**
	 * Moves the group to minus twice its size, e.g. 150x200 gives (-300, -400), so even the
	 * speaker stays left of and above the origin.
	 */
	private void removeFromVisibleArea()
	{
		// making sure we move marmot out of visible camera area
		setPosition(-2 * getWidth(), -2 * getHeight());
	}

	/**
	 * Only GOOD plays the effect, once and not looped; each frame gets 1000 ms divided by the tile
	 * count, e.g. 8 tiles give 125 ms each, so the effect lasts about 1 s.
	 */
	@Override
	public void setAnswerTile(MarmotAnswerState state)
	{
		super.setAnswerTile(state);
		if(state == MarmotAnswerState.GOOD)
		{
			long averageDuration = (long) (1000L / goodAnswerAnimation.getTileCount());
			goodAnswerAnimation.animate(averageDuration, false);
		}
	}

	/**
	 * Callback for clicks on the marmot body and on its speaker, each given this marmot.
	 */
	public interface OnClickedListener
	{
		public void onMarmotClicked(ExtendedMarmot marmot);

		public void onSpeakerClicked(ExtendedMarmot marmot, Speaker speaker);
	}
}
