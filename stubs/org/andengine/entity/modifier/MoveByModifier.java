package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/**
 * Stand-in for the AndEngine 2D engine's MoveByModifier (no drawing): moves the entity by (pX, pY),
 * spread evenly over the duration.
 */
public class MoveByModifier extends DurationEntityModifier {
	private final float mX;
	private final float mY;

	public MoveByModifier(final float pDuration, final float pX, final float pY, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pEntityModifierListener);
		this.mX = pX;
		this.mY = pY;
	}

	@Override
	public MoveByModifier deepCopy() {
		return new MoveByModifier(this.mDuration, this.mX, this.mY, null);
	}

	@Override
	protected void onManagedInitialize(final IEntity pEntity) {
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final IEntity pEntity) {
		final float fraction = (this.mDuration > 0) ? pSecondsElapsed / this.mDuration : 1;
		pEntity.setPosition(pEntity.getX() + this.mX * fraction, pEntity.getY() + this.mY * fraction);
	}
}
