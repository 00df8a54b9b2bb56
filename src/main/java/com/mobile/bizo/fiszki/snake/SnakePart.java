/*
 * A snake piece placed on a grid cell, with a direction tile, a type that picks its pool, death
 * blinking, and conversion to and from SnakePartSave. SnakePartSave serves two purposes: a
 * snapshot of a piece for save and load, and a staged change that Snake's move builds and applies
 * later.
 */
package com.mobile.bizo.fiszki.snake;

import java.io.Serializable;

import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SnakePart extends AnimatedCellEntity {

	public enum SnakePartType {
		HEAD,
		BODY,
		TAIL,
		TURN,
		LOWER_TUNNEL,
		UPPER_TUNNEL,
	}

	protected Direction direction;
	/**
	 * The direction's index, kept apart from the displayed tile, which the head's state or the red
	 * death frame may shift.
	 */
	protected int tileIndex;
	protected SnakePartType type;

	public SnakePart(int x, int y, int layer, TiledTextureRegion textureRegion, VertexBufferObjectManager vboManager, SnakePartType type) {
		super(x, y, SnakeConstants.CELL_WIDTH, SnakeConstants.CELL_HEIGHT, layer, textureRegion, vboManager);
		this.type = type;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
		// Showing the direction tile removes any head state offset set earlier.
		tileIndex = direction.getIndex();
		this.setCurrentTileIndex(tileIndex);
	}

	public Direction getDirection() {
		return direction;
	}

	public SnakePartType getType() {
		return type;
	}

	public int getTileIndex() {
		return tileIndex;
	}

	public void setCell(ICellEntity cell, SnakePartSave save) {
		this.setCell(cell.getCellX(), cell.getCellY(), cell.getLayer(), save);
	}

	/**
	 * Writes the piece's cell fields right away and copies them into save. The piece is neither
	 * reattached nor marked in FreeCells here.
	 */
	public void setCell(int x, int y, int layer, SnakePartSave save) {
		mCellX = x;
		mCellY = y;
		this.layer = layer;
		save.setPosition(mCellX, mCellY);
		save.setLayer(layer);
	}

	protected void activateRedSnake() {
		// The red frame sits four tiles after the direction tile.
		setCurrentTileIndex(this.tileIndex + 4);
	}

	public void onDeath(int times) {
		// Each loop fades out over 0.5 seconds and back in over 0.5 seconds, so 3 loops take 3
		// seconds.
		registerEntityModifier(new LoopEntityModifier(new SequenceEntityModifier(new FadeOutModifier(0.5f), new FadeInModifier(0.5f)), times));
		activateRedSnake();
	}

	public void clear() {
		// Undoes onDeath's blinking.
		clearEntityModifiers();
		setAlpha(1f);
	}

	public SnakePartSave save() {
		SnakePartSave save = new SnakePartSave();
		save.setPosition(getCellX(), getCellY());
		save.setLayer(getLayer());

		save.setType(type);
		save.setDirection(direction);
		// Stores the direction tile, not the displayed tile, so head states and red frames are not
		// kept.
		save.setCurrentTile(tileIndex);

		return save;
	}

	public void load(SnakePartSave save) {
		this.setCell(save.getCellX(), save.getCellY(), save.getLayer());
		setDirection(save.direction);
		// Replaces the tile that setDirection just set with the saved one.
		setCurrentTileIndex(save.getCurrentTile());
	}

	// --------------------------------------------------------------------------
	// S A V E S
	// --------------------------------------------------------------------------

	public static class SnakePartSave implements Serializable {

		// position
		private int cellX;
		private int cellY;
		private int layer;

		// appearance
		private int currentTile;

		// direction
		private Direction direction;
		// only for turn blocks
		private Direction fromDirection;

		// whether to delete this part
		private boolean recycle;

		/**
		 * Set only by save(). load uses it to choose the pool for a body piece.
		 */
		private SnakePartType type;

		public void setPosition(int cellX, int cellY) {
			this.cellX = cellX;
			this.cellY = cellY;
		}

		public int getCellX() {
			return cellX;
		}

		public int getCellY() {
			return cellY;
		}

		public int getLayer() {
			return layer;
		}

		public void setLayer(int layer) {
			this.layer = layer;
		}

		public Direction getDirection() {
			return direction;
		}

		public void setDirection(Direction direction) {
			this.direction = direction;
		}

		public Direction getFromDirection() {
			return fromDirection;
		}

		public void setFromDirection(Direction fromDirection) {
			this.fromDirection = fromDirection;
		}

		public boolean isRecycle() {
			return recycle;
		}

		public void setRecycle(boolean recycle) {
			this.recycle = recycle;
		}

		public int getCurrentTile() {
			return currentTile;
		}

		public void setCurrentTile(int currentTile) {
			this.currentTile = currentTile;
		}

		public SnakePartType getType() {
			return type;
		}

		public void setType(SnakePartType type) {
			this.type = type;
		}

	}

}
