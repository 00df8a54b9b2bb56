/*
 * A brick obstacle that adds itself to the given scene at a random height, with one or two extra
 * blocks stacked below a base sprite, each block using one of the two textures at random. Callers
 * shift it left with move and reuse it with reset, which puts it back at x 900. A collision counts
 * if any stacked block or the base itself hits the other shape.
 */
package com.mobile.bizo.fiszki.helicopter;

import java.util.Random;

import org.andengine.entity.primitive.Line;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.IShape;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.algorithm.collision.RectangularShapeCollisionChecker;

public class BrickSprite extends Sprite {

	/**
	 * Room for three blocks, but only the first size entries are filled and checked.
	 */
	Sprite[] block = new Sprite[3];
	int size;

	public BrickSprite(int x, ITextureRegion pTextureRegion,ITextureRegion pTextureRegion2, VertexBufferObjectManager pVertexBufferObjectManager, Scene scene) {
		super(0, 0, pTextureRegion, pVertexBufferObjectManager);
		Random random = new Random();
		// Gives 1 or 2 stacked blocks.
		size = random.nextInt(2)+1;
		setX(x);
		// The top is chosen so the stack fits in 480: with size 2, 480 - 159 = 321, so y falls in
		// 0..320.
		setY(random.nextInt(480 - 53*(1+size)));
		for(int i = 0;i<size;i++){
			// Both textures are equally likely, and the blocks sit 52 apart below the base.
			if(random.nextBoolean())
				block[i] = new Sprite(0, 52*(i+1), pTextureRegion, pVertexBufferObjectManager);
			else
				block[i] = new Sprite(0, 52*(i+1), pTextureRegion2, pVertexBufferObjectManager);
			attachChild(block[i]);
		}
		scene.attachChild(this);
	}
	
	public BrickSprite(ITextureRegion pTextureRegion,ITextureRegion pTextureRegion2, VertexBufferObjectManager pVertexBufferObjectManager, Scene scene) {
		super(0, 0, pTextureRegion, pVertexBufferObjectManager);
		Random random = new Random();
		size = random.nextInt(2)+1;
		setX(900);
		setY(random.nextInt(480 - 53*(1+size)));
		for(int i = 0;i<size;i++){
			if(random.nextBoolean())
				block[i] = new Sprite(0, 52*(i+1), pTextureRegion, pVertexBufferObjectManager);
			else
				block[i] = new Sprite(0, 52*(i+1), pTextureRegion2, pVertexBufferObjectManager);
			attachChild(block[i]);
		}
		scene.attachChild(this);
	}
	
	@Override
	public void reset(){
		Random random = new Random();
		setX(900);
		// Keeps the same size and textures and only re-randomizes the height.
		setY(random.nextInt(480 - 53*(1+size)));
		for(int i = 0;i<size;i++){
			block[i].setPosition(0, 52*(i+1));
		}
	}
	
	/**
	 * Shifts left by i on each call.
	 */
	public void move(int i){
		setX(getX() - i);
	}
	
	@Override
	public boolean collidesWith(IShape other) {
		// A hit on any stacked block returns true at once.
		for(int i = 0;i<size;i++)
		{
			if(block[i].collidesWith(other))
				return true;
		}
		if(other instanceof RectangularShape) {
			return RectangularShapeCollisionChecker.checkCollision(this, (RectangularShape)other);
		} else if(other instanceof Line) {
			return RectangularShapeCollisionChecker.checkCollision(this, (Line)other);
		}
		// Shapes that are neither rectangular shapes nor lines never collide.
		return false;
	}
}
