/*
 * Snake body segment drawn at a bend: setDirection stores the outgoing direction and picks one of
 * four frames of the part's tiled texture from the incoming and outgoing pair.
 */
package com.mobile.bizo.fiszki.snake;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SnakeTurnPart extends SnakePart {
	
	public SnakeTurnPart(int tileX, int tileY, int tileZIndex, TiledTextureRegion textureRegion, VertexBufferObjectManager texVertVboMgr, SnakePartType type) {
		super(tileX, tileY, tileZIndex, textureRegion, texVertVboMgr, type);
	}
	
	public void setDirection(Direction from, Direction to) {
		direction = to;
		// The sum of both direction values identifies the kind of turn
		switch(to.getValue() + from.getValue()) {
			case 3:
				tileIndex = 1;
				break;
			case 4:
				tileIndex = 3;
				break;
			case 6:
				tileIndex = 2;
				break;
			case 1:
				tileIndex = 0;
				break;
		}
		// A sum other than 1, 3, 4 or 6 matches no case, so the frame index set earlier is shown
		// again.
		setCurrentTileIndex(tileIndex);
	}
}
