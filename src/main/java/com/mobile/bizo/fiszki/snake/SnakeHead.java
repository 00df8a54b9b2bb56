/*
 * A snake head whose tile index encodes both its facing (index mod 4) and its state (a block of
 * four tiles per state). Snake switches state through setHeadType.
 */
package com.mobile.bizo.fiszki.snake;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SnakeHead extends SnakePart {

	public enum SnakeHeadType {
		NORMAL,
		BEFORE_EATING,
		LOWER_TUNNEL_EXIT,
		UPPER_TUNNEL_EXIT,
		LOWER_TUNNEL_ENTER,
		UPPER_TUNNEL_ENTER
	}

	public SnakeHead(int x, int y, int layer, TiledTextureRegion textureRegion, VertexBufferObjectManager vboManager, SnakePartType type) {
		super(x, y, layer, textureRegion, vboManager, type);
		this.setHeadType(SnakeHeadType.NORMAL);
	}

	/**
	 * Keeps the facing and replaces the state block. Example: tile 13 (UPPER_TUNNEL_EXIT) set to
	 * BEFORE_EATING gives 13 % 4 + 4 = 5.
	 */
	public void setHeadType(SnakeHeadType type) {
		if (type == SnakeHeadType.NORMAL) {
			setCurrentTileIndex(getCurrentTileIndex() % 4);
		} else if (type == SnakeHeadType.BEFORE_EATING) {
			setCurrentTileIndex(getCurrentTileIndex() % 4 + 4);
		} else if (type == SnakeHeadType.LOWER_TUNNEL_EXIT) {
			setCurrentTileIndex(getCurrentTileIndex() % 4 + 8);
		} else if (type == SnakeHeadType.UPPER_TUNNEL_EXIT) {
			setCurrentTileIndex(getCurrentTileIndex() % 4 + 12);
		} else if (type == SnakeHeadType.LOWER_TUNNEL_ENTER) {
			setCurrentTileIndex(getCurrentTileIndex() % 4 + 16);
		} else if (type == SnakeHeadType.UPPER_TUNNEL_ENTER) {
			setCurrentTileIndex(getCurrentTileIndex() % 4 + 20);
		}
	}

	@Override
	protected void activateRedSnake() {
		// Uses tileIndex, the direction tile stored by setDirection, so any state offset is
		// dropped in the red death frame.
		setCurrentTileIndex(this.tileIndex + 24);
	}

}
