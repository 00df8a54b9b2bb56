/*
 * Draws one letter cell of the word board as a background sprite with child layers: a covered
 * face, a tiled uncovered face, a wrong-answer face, a one-shot animation and the letter text.
 * placeLetter sets the letter and shows the covered face. uncoverLetter reveals the letter over
 * the correct or wrong face, either at once or faded in while the animation plays. hide turns
 * every layer off again, leaving only the bare background.
 */
package com.mobile.bizo.fiszki.snake;

import com.mobile.bizo.fiszki.AligningLimitedText;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.math.MathUtils;

public class Tile extends Sprite {
	private Sprite covered;
	private TiledSprite uncovered;
	private Sprite uncoveredWrong;
	
	private AnimatedSprite animation;
	private AligningLimitedText letterText;

	public static final long ANIMATION_DURATION_MS = 1000;
	
	public Tile(float pX, float pY,
			ITextureRegion background,
			TextureRegion covered,
			TiledTextureRegion uncovered,
			TextureRegion uncoveredWrong,
			TiledTextureRegion animation,
			Font letterFont,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, background, pVertexBufferObjectManager);
		
		this.covered = new Sprite(0, 0, covered, pVertexBufferObjectManager);
		this.attachChild(this.covered);
		
		this.uncovered = new TiledSprite(0, 0, uncovered, pVertexBufferObjectManager);
		this.attachChild(this.uncovered);
		
		this.uncoveredWrong = new Sprite(0, 0, uncoveredWrong, pVertexBufferObjectManager);
		this.attachChild(this.uncoveredWrong);
		
		this.animation = new AnimatedSprite(0, 0, animation, pVertexBufferObjectManager);
		this.attachChild(this.animation);
		
		letterText = new AligningLimitedText(getWidth() * 0.45f, getHeight() * 0.37f, letterFont, 10, " ", 1, HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		letterText.setMaxWidth(getWidth() * 0.8f);
		letterText.setMaxHeight(getHeight() * 0.7f);
		this.attachChild(letterText);
		
		// Start with every layer invisible, so a new tile shows only its background until
		// placeLetter is called.
		hide();
	}
	
	public void hide() {
		// Stopping at frame 0 means the next animate call begins from the first frame.
		animation.stopAnimation(0);
		animation.setVisible(false);
		
		uncovered.setVisible(false);
		uncoveredWrong.setVisible(false);
		covered.setVisible(false);
		letterText.setVisible(false);
	}
	
	public void placeLetter(char letter) {
		letterText.setText(String.valueOf(letter));
		covered.setVisible(true);
	}
	
	public void setUncoveredTileIndex(int uncoveredTileIndex) {
		uncovered.setCurrentTileIndex(uncoveredTileIndex);
	}
	
	public int getUncoveredTileIndex() {
		return uncovered.getCurrentTileIndex();
	}
	
	public void uncoverLetter(boolean correct, boolean withAnimation) {
		// A correct answer uses the tiled face, whose frame was chosen through
		// setUncoveredTileIndex. A wrong one uses the single-image wrong face.
		Sprite uncoveredToShow = correct ? uncovered : uncoveredWrong;
		if(withAnimation) {
			showAnimation(true, uncoveredToShow);
		} else {
			// Stopping any running animation keeps its frame listener from later changing the
			// alpha set below.
			animation.stopAnimation(0);
			
			uncoveredToShow.setAlpha(1.0f);
			uncoveredToShow.setVisible(true);
			
			letterText.setAlpha(1.0f);
			letterText.setVisible(true);
		}
	}

	/**
	 * Plays the animation alone and leaves the faces and the letter as they are. TileBoard uses
	 * this to replay an answer that is already revealed.
	 */
	public void showAnimation() {
		showAnimation(false, null);
	}
	
	private void showAnimation(final boolean withLetter, final Sprite uncoveredToShow) {
		if(withLetter) {
			// The face and the letter are made visible but fully transparent, so the frame
			// listener can fade them in.
			uncoveredToShow.setAlpha(0.0f);
			uncoveredToShow.setVisible(true);
			
			letterText.setAlpha(0.0f);
			letterText.setVisible(true);
		}
		
		animation.setVisible(true);
		// Each frame lasts the total time divided by the frame count, so 20 frames give 50 ms
		// each. The division is integer, so 3 frames give 333 ms each. Passing false plays the
		// animation once without looping.
		animation.animate(ANIMATION_DURATION_MS / animation.getTileCount(), false, new AnimatedSprite.IAnimationListener() {
			
			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {}
			
			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}
			
			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
				if(withLetter) {
					// The fade starts a fifth of the way through and rises 0.25 per frame, clamped
					// to 0..1. With 20 frames the offset is 4, so frames 4, 5, 6 and 8 give alpha
					// 0, 0.25, 0.5 and 1.
					float alpha = MathUtils.bringToBounds(0, 1, (pNewFrameIndex - (pAnimatedSprite.getTileCount() / 5)) * 0.25f);
					uncoveredToShow.setAlpha(alpha);
					letterText.setAlpha(alpha);
				}
			}
			
			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {}
		});
	}
	
	public char getLetter() {
		// Reads back the single character stored by placeLetter.
		return letterText.getText().charAt(0);
	}

	public AligningLimitedText getLetterText() {
		return letterText;
	}
}
