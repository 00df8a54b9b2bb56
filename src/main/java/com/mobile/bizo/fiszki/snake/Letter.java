/*
 * A CellObject that also shows one character centred over a randomly chosen background tile. The
 * text's alpha follows the cell's: it is hidden on hide, copied on show, and faded in step with
 * the appear animation. save extends the snapshot with the character as a LetterCell.
 */
package com.mobile.bizo.fiszki.snake;

import com.mobile.bizo.fiszki.AligningLimitedText;

import java.util.Random;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.math.MathUtils;

public class Letter extends CellObject {

	private AligningLimitedText letterText;
	private Random random;

	public Letter(int x, int y, int width, int height, int layer, TiledTextureRegion textureRegion, TiledTextureRegion animationRegion, Font font, VertexBufferObjectManager vboManager) {
		super(x, y, width, height, layer, textureRegion, animationRegion, vboManager);

		if(animationRegion != null) {
			// Gives the appear animation a higher z-index than the text, which keeps the default.
			animation.setZIndex(1);
		}

		// The text is centred near the middle of the cell, limited to 90% of its width and 80% of
		// its height, and starts invisible.
		letterText = new AligningLimitedText(getWidthScaled() * 0.5f, getHeightScaled() * 0.4f, font, 10, " ", 1, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		letterText.setMaxWidth(getWidthScaled() * 0.9f);
		letterText.setMaxHeight(getHeightScaled() * 0.8f);
		letterText.setAlpha(0);
		attachChild(letterText);

		random = new Random();
	}

	public Letter(int x, int y, int layer, TiledTextureRegion textureRegion, TiledTextureRegion animationRegion, Font font, VertexBufferObjectManager vboManager) {
		this(x, y, 42, 42, layer, textureRegion, animationRegion, font, vboManager);
	}
	@Override
	public synchronized void setCell(int x, int y, int layer, boolean showing) {		
		// Picks a random background tile each time the letter is placed.
		setCurrentTileIndex(random.nextInt(getTileCount()));
		letterText.setAlpha(1);
		super.setCell(x, y, layer, showing);
	}	

	public void setLetter(char letter) {
		letterText.setText(String.valueOf(letter));
	}

	@Override
	public synchronized void hide() {
		super.hide();
		letterText.setAlpha(0);
	}

	@Override
	public synchronized void show() {
		super.show();
		// show has just set the cell's alpha to 1, so the text becomes fully opaque too.
		letterText.setAlpha(getAlpha());
	}

	@Override
	protected void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int oldFrameIndex, int newFrameIndex)
	{
		float alpha = MathUtils.bringToBounds(0, 1, (newFrameIndex - pAnimatedSprite.getTileCount() / 5) * 0.25f);
		setAlpha(alpha);
		letterText.setAlpha(alpha);
	}

	public Character getLetter() {
		// Returns the first character of the shown text, which is a space until setLetter is
		// called.
		return letterText.getText() != null ? letterText.getText().charAt(0) : null;
	}

	@Override
	public LetterCell save() {
		LetterCell result = new LetterCell(getLayer(), getCellX(), getCellY());
		result.setActive(isActive());
		result.setCurrentTile(getCurrentTileIndex());
		result.setLetter(getLetter());
		return result;
	}

	public static class LetterCell extends CellObject.Cell {
		private Character letter;

		public LetterCell(int layer, int x, int y) {
			super(layer, x, y);
		}

		public Character getLetter() {
			return letter;
		}

		public void setLetter(Character letter) {
			this.letter = letter;
		}
	}

}
