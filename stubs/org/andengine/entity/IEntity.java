package org.andengine.entity;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.util.adt.transformation.Transformation;
import org.andengine.util.color.Color;

/**
 * Stand-in for the AndEngine 2D engine's IEntity (no drawing): a node of the scene tree with a
 * top-left position in its parent's coordinates (y down), rotation (degrees, clockwise) and scale
 * about their centres, colour and alpha, z-index, children, modifiers and update handlers.
 */
public interface IEntity extends IUpdateHandler {
	public void setVisible(final boolean pVisible);

	public int getZIndex();

	public float getX();

	public float getY();

	public void setX(final float pX);

	public void setY(final float pY);

	public void setPosition(final float pX, final float pY);

	public float getRotation();

	public void setRotation(final float pRotation);

	public void setRotationCenter(final float pRotationCenterX, final float pRotationCenterY);

	public float getScaleX();

	public void setScale(final float pScale);

	public void setScale(final float pScaleX, final float pScaleY);

	public void setAlpha(final float pAlpha);

	public void setColor(final Color pColor);

	public void setColor(final float pRed, final float pGreen, final float pBlue, final float pAlpha);

	public boolean hasParent();

	public IEntity getParent();

	public void setParent(final IEntity pEntity);

	public IEntity getChildByIndex(final int pIndex);

	public void attachChild(final IEntity pEntity);

	public boolean detachChild(final IEntity pEntity);

	public boolean detachSelf();

	public void sortChildren();

	public Transformation getLocalToSceneTransformation();

	public Transformation getSceneToLocalTransformation();

	public float[] convertLocalToSceneCoordinates(final float pX, final float pY);

	public float[] convertSceneToLocalCoordinates(final float pX, final float pY);

	/** The entity's centre (for shapes, the middle of their area) in scene coordinates. */
	public float[] getSceneCenterCoordinates();
}
