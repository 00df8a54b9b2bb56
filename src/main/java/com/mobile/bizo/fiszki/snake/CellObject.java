/*
 * A grid-placed sprite that can appear at once or through a one-pass fade-in animation, and can be
 * hidden now or after a delay. setCell marks the object active and cancels pending timers.
 * hide(FreeCells) gives the occupied cell back to the shared FreeCells bookkeeping only while the
 * object is active, so repeated hides release it once. save and the nested Cell class capture
 * layer, position, active flag and tile index as a serializable snapshot.
 */
package com.mobile.bizo.fiszki.snake;

import java.io.Serializable;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.math.MathUtils;

public class CellObject extends AnimatedCellEntity implements SnakeConstants{

	/**
	 * Overlay played on appearing; it stays null when no animation region is given, so the showing
	 * path of setCell expects one.
	 */
	protected AnimatedSprite animation;

	/**
	 * True from setCell or show until hide; it keeps hide(FreeCells) from releasing the same cell
	 * twice.
	 */
	protected boolean active;

	private static final long ANIMATION_DURATION_MS = 1000;

	public CellObject(int x, int y, int width, int height, int layer, TiledTextureRegion textureRegion, TiledTextureRegion animationRegion, VertexBufferObjectManager vboManager) {
		super(x, y, width, height, layer, textureRegion, vboManager);

		if(animationRegion != null) {
			animation =	new AnimatedSprite(0, 0, getWidth(), getHeight(), animationRegion, vboManager);				
			animation.setVisible(false);
			attachChild(animation);
		}
	}

	public CellObject(int x, int y, int layer, TiledTextureRegion textureRegion, TiledTextureRegion animationRegion, VertexBufferObjectManager vboManager) {
		this(x, y, 42, 42, layer, textureRegion, animationRegion, vboManager);
	}

	public void setCell(ICellEntity otherCell, boolean showing) {
		setCell(otherCell.getCellX(), otherCell.getCellY(), otherCell.getLayer(), showing);
	}

	public synchronized void setCell(int x, int y, int layer, boolean showing) {
		active = true;
		// Drops any timer from hideLater, so a pending delayed hide cannot hide the object after
		// it has been placed again.
		clearUpdateHandlers();
		
		if(!showing) {
			super.setCell(x, y, layer);
			setAlpha(1);
		} else {		
			// Starts transparent; the frame callback raises alpha as the animation advances.
			setAlpha(0);
			super.setCell(x, y, layer);

			animation.setCurrentTileIndex(0);
			animation.setVisible(true);
			// Each frame lasts the total duration divided by the frame count, so 10 frames give
			// 100 ms each; false plays one pass without looping.
			animation.animate(ANIMATION_DURATION_MS / animation.getTileCount(), false, new IAnimationListener()
							{
				@Override
				public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {

				}

				@Override
				public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

				}

				@Override
				public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
					CellObject.this.onAnimationFrameChanged(pAnimatedSprite, pOldFrameIndex, pNewFrameIndex);
				}

				@Override
				public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				}
			});
		}
	}

	protected void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int oldFrameIndex, int newFrameIndex) {
		// Integer division skips the first fifth of the frames, then alpha rises 0.25 per frame,
		// clamped to 0..1. With 10 frames, frames 0-2 give 0, frame 3 gives 0.25 and frame 6
		// onwards gives 1.
		float alpha = MathUtils.bringToBounds(0, 1, (newFrameIndex - pAnimatedSprite.getTileCount() / 5) * 0.25f);
		setAlpha(alpha);
	}

	public boolean isActive() {
		return active;
	}

	public synchronized void hide() {		
		active = false;
		if(animation != null) {
			animation.stopAnimation(0);
			animation.setVisible(false);
		}
		setAlpha(0);
	}

	public synchronized void show() {
		setAlpha(1);
		active = true;
	}

	public synchronized void hide(FreeCells freeCells) {
		if(isActive()) {
			freeCells.setFree(getLayer(), getCellX(), getCellY());
			hide();
		}
	}
	
	/**
	 * The timer runs as one of this entity's update handlers, so it fires only while the entity
	 * updates, and a later setCell cancels it.
	 */
	public void hideLater(float delay, final FreeCells freeCells) {
		registerUpdateHandler(new TimerHandler(delay, new ITimerCallback() {					
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				hide(freeCells);
			}
		}));		
	}

	public Cell save() {
		Cell result = new Cell(getLayer(), getCellX(), getCellY());
		result.setActive(isActive());
		result.setCurrentTile(getCurrentTileIndex());
		return result;
	}

	/**
	 * isInSameCell matches on layer, column and row only, ignoring the active flag and tile.
	 */
	public static class Cell implements Serializable {
		private boolean active;
		final int layer;
		final int x;
		final int y;

		private int currentTile;

		public Cell(int layer, int x, int y) {
			super();
			this.layer = layer;
			this.x = x;
			this.y = y;
		}

		public Cell(CellObject cellObject) {
			this(cellObject.getLayer(), cellObject.getCellX(), cellObject.getCellY());
			this.active = cellObject.isActive();
			this.currentTile = cellObject.getCurrentTileIndex();
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public boolean isInSameCell(ICellEntity obj) {
			return obj.getLayer() == layer && obj.getCellX() == x && obj.getCellY() == y; 
		}

		public int getCurrentTile() {
			return currentTile;
		}

		public void setCurrentTile(int currentTile) {
			this.currentTile = currentTile;
		}
	}

}
