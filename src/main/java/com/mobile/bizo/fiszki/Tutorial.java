/*
 * A scene overlay that stages tutorial hints. It holds a dialog sprite with word-wrapped text,
 * eight arrows that bob along their pointing direction with optional labels, two animated touch
 * markers, and a pulsing instruction line. Callers chain setters, each returning this, to build a
 * step, and clean() hides every element and drops the registered timer before the next step. The
 * constructor loads and builds the three textures into the supplied atlas before creating any
 * sprite, and hide() hands back() to the engine's update thread.
 */
package com.mobile.bizo.fiszki;

import android.content.res.AssetManager;

import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.AutoWrap;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class Tutorial extends Scene {

	private MainActivity mainActivity;

	private Sprite dialog;
	private AligningLimitedText text;
	private AnimatedSprite firstTouch;
	private AnimatedSprite secondTouch;
	private TextureRegion dialogTextureRegion;
	private TiledTextureRegion touchTextureRegion;
	private TextureRegion arrowTextureRegion;
	private TutorialTextArrow[] arrows;
	private TimerHandler handler;

	private AligningLimitedText instruction;
	private IEntityModifier instructionModifier;

	public Tutorial(float centerX, float centerY, BuildableBitmapTextureAtlas atlas, AssetManager assetManager, VertexBufferObjectManager vboManager, MainActivity mainActivity, Font font, float scale) {
		super();
		
		// One looping modifier instance is shared by every instruction: fade out over 1 s, fade in
		// over 1 s, repeating every 2 s, and setInstruction() rewinds it.
		instructionModifier = new LoopEntityModifier(new SequenceEntityModifier(new FadeOutModifier(1f), new FadeInModifier(1f)));
		
		this.setPosition(centerX, centerY);
		this.setBackgroundEnabled(false);
		this.setTouchAreaBindingOnActionDownEnabled(true);
		this.setTouchAreaBindingOnActionMoveEnabled(true);
		this.mainActivity = mainActivity;

		// Must run before the sprites below are built, since they read the texture regions this
		// call assigns.
		loadTextures(atlas, assetManager);

		dialog = new Sprite(0, 0, dialogTextureRegion, vboManager);
		this.attachChild(dialog);

		text = new AligningLimitedText(TEXT_PADDING, TEXT_PADDING, font, scale, " ", 500, HorizontalAlign.LEFT, VerticalAlign.TOP, vboManager);
		text.setAutoWrap(AutoWrap.WORDS);
		// Dividing by scale turns screen space into the text's own units: a 416-wide dialog leaves
		// 400 after padding, which at scale 2 wraps at 200.
		text.setAutoWrapWidth((dialog.getWidth() - TEXT_PADDING * 2) / scale);
		dialog.attachChild(text);

		arrows = new TutorialTextArrow[ARROWS_AVAILABLE];
		for (int i = 0; i < ARROWS_AVAILABLE; i++) {
			// Each arrow gets its own copy of the region rather than sharing one.
			TextureRegion texture = arrowTextureRegion.deepCopy();
			arrows[i] = new TutorialTextArrow(0, 0, texture, font, 0.6f, vboManager);
			this.attachChild(arrows[i]);
		}

		firstTouch = new AnimatedSprite(0, 0, touchTextureRegion, vboManager);
		this.attachChild(firstTouch);

		secondTouch = new AnimatedSprite(0, 0, touchTextureRegion.deepCopy(), vboManager); // need deepCopy so both touches can be animated at the same time. Touches will desynchronise.
		this.attachChild(secondTouch);

		instruction = new AligningLimitedText(400, 48, font, 0.8f, "", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		instruction.setColor(0.16f, 0.16f, 0.16f, 0.74f);
		this.attachChild(instruction);
	}

	/**
	 * Sets the factory's asset base path for all later asset loads too, then packs the regions
	 * with 1 unit of spacing and padding; a failed build is only logged.
	 */
	private void loadTextures(BuildableBitmapTextureAtlas atlas, AssetManager assetManager) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/app/");
		dialogTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, assetManager, "tutorial_dialog.png");
		arrowTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, assetManager, "tutorial_arrow.png");
		touchTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(atlas, assetManager, "tutorial_touch.png", 4, 1);
		try {
			atlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
		} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			Debug.e(e);
		}
	}

	/**
	 * Returns every element to its hidden, idle state so the next tutorial step starts from
	 * nothing.
	 */
	public Tutorial clean() {
		setDialogPosition(400, 240);
		setText("");
		// Hiding must come after setText(), because setText() makes the dialog visible.
		dialog.setVisible(false);

		for (TutorialTextArrow arrow : arrows) {
			arrow.setVisible(false);
			// Clears the bobbing loop that setArrowPos() registered, so the next call does not
			// stack a second loop on the sprite.
			arrow.getArrow().clearEntityModifiers();
		}

		firstTouch.setVisible(false);
		// Stops the looping frames and shows frame 0.
		firstTouch.stopAnimation(0);
		firstTouch.clearEntityModifiers();

		secondTouch.setVisible(false);
		secondTouch.stopAnimation(0);
		secondTouch.clearEntityModifiers();

		if (handler != null) {
			this.unregisterUpdateHandler(handler);
			handler = null;
		}

		// Removes the shared fade loop so setInstruction() can register it again without a
		// duplicate.
		instruction.unregisterEntityModifier(instructionModifier);
		instruction.setVisible(false);
		instruction.setConstantPos(400, 48);

		return this;
	}

	/**
	 * Any value other than SECOND_TOUCH, FIRST_TOUCH included, yields the first touch.
	 */
	public AnimatedSprite getTouch(int touchObject) {
		return (touchObject == Tutorial.SECOND_TOUCH) ? secondTouch : firstTouch;
	}

	public Tutorial setDialogPosition(float centerX, float centerY) {
		// Converts a center to the top-left corner using the scaled size: a 300x200 dialog
		// centered at (400, 240) lands at (250, 140).
		dialog.setPosition(centerX - dialog.getWidthScaled() / 2, centerY - dialog.getHeightScaled() / 2);
		return this;
	}

	public Tutorial setText(String newText) {
		text.setText(newText);
		dialog.setVisible(true);
		return this;
	}

	public Tutorial setArrowPos(int whichArrow, float x, float y, float angleInDeg) { // sets arrow's position, but its center
		// Negative indices pass this check and fail on the array access instead.
		if (whichArrow >= ARROWS_AVAILABLE) {
			throw new IllegalArgumentException("whichArrow must be less than ARROWS_AVAILABLE");
		}

		TutorialTextArrow textArrow = arrows[whichArrow];
		Sprite arrow = textArrow.getArrow();
		// Rotating about the sprite's middle keeps its center at (x, y) whatever the angle.
		arrow.setRotationCenter(arrow.getWidthScaled() / 2, arrow.getHeightScaled() / 2);
		arrow.setPosition(x - arrow.getWidthScaled() / 2, y - arrow.getHeightScaled() / 2);
		arrow.setRotation(angleInDeg);

		final float startX = arrow.getX();
		final float startY = arrow.getY();

		double angleInRad = angleInDeg * Math.PI / 180;
		// The end point lies 15 units back against the pointing direction: at 0 degrees endX is
		// startX minus 15, at 90 degrees endY is startY minus 15.
		final float endX = startX - (float) Math.cos(angleInRad) * 15;
		final float endY = startY - (float) Math.sin(angleInRad) * 15;
		// Moves out and back in 0.7 s each, a 1.4 s loop, removed only by clean().
		arrow.registerEntityModifier(new LoopEntityModifier(new SequenceEntityModifier(new MoveModifier(0.7f, startX, endX, startY, endY), new MoveModifier(0.7f, endX, startX, endY, startY))));

		textArrow.hideLabel();
		textArrow.setVisible(true);

		return this;
	}

	/**
	 * The label is placed after setArrowPos(), since showLabel() measures from the sprite's
	 * position as just set.
	 */
	public Tutorial setArrowPosWithText(int whichArrow, float x, float y, float angleInDeg, String text, VerticalAlign textPlacement) {
		setArrowPos(whichArrow, x, y, angleInDeg);
		arrows[whichArrow].showLabel(text, textPlacement);
		return this;
	}

	public Tutorial setArrowPosWithText(int whichArrow, float x, float y, float angleInDeg, String text, HorizontalAlign textPlacement) {
		setArrowPos(whichArrow, x, y, angleInDeg);
		arrows[whichArrow].showLabel(text, textPlacement);
		return this;
	}

	public Tutorial setTouchPos(int touchObject, float centerX, float centerY) {
		AnimatedSprite touch = (touchObject == Tutorial.SECOND_TOUCH) ? secondTouch : firstTouch;
		touch.setPosition(centerX - touch.getWidthScaled() / 2, centerY - touch.getHeightScaled() / 2);
		// Loops the four frames of the touch strip at 150 ms each, a 600 ms cycle.
		touch.animate(150, true);
		touch.setVisible(true);

		return this;
	}
	
	public Tutorial setInstruction(String instructionText) {
		instruction.setText(instructionText);
		// Rewinding restarts the loop with a fade-out from full opacity.
		instructionModifier.reset();
		instruction.registerEntityModifier(instructionModifier);
		instruction.setVisible(true);
		
		return this;
	}
	
	public Tutorial setInstruction(String instructionText, float centerY) {
		instruction.setConstantPos(400, centerY);
		return setInstruction(instructionText);
	}

	/**
	 * Shows the marker without starting its frame animation; clean() later clears the modifier.
	 */
	public Tutorial registerTouchEntityModifier(int touchObject, IEntityModifier modifier) {
		AnimatedSprite touch = (touchObject == Tutorial.SECOND_TOUCH) ? secondTouch : firstTouch;
		touch.registerEntityModifier(modifier);
		touch.setVisible(true);

		return this;
	}

	public Tutorial registerTimerHandler(TimerHandler handler) {
		// Only the latest handler is kept, and clean() unregisters that one.
		this.handler = handler;
		this.registerUpdateHandler(handler);
		return this;
	}

	private static final float TEXT_PADDING = 8f;

	public static final int ARROWS_AVAILABLE = 8;
	/**
	 * Only SECOND_TOUCH is ever compared; these values simply differ from arrow indices 0 to 7.
	 */
	public static final int FIRST_TOUCH = 10;
	public static final int SECOND_TOUCH = 11;

	public void hide() {
		// Runs back() on the engine's update thread rather than on the caller's thread.
		mainActivity.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				Tutorial.this.back();
			}
		});
	}

}
