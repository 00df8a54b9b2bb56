package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/**
 * Stand-in for the AndEngine 2D engine's RotationByModifier (no drawing): adds pRotation degrees to
 * the entity's rotation, spread evenly over the duration.
 */
public class RotationByModifier extends DurationEntityModifier {
	private final float mRotation;

	public RotationByModifier(final float pDuration, final float pRotation) {
		super(pDuration);
		this.mRotation = pRotation;
	}

	@Override
	public RotationByModifier deepCopy() {
		return new RotationByModifier(this.mDuration, this.mRotation);
	}

	@Override
	protected void onManagedInitialize(final IEntity pEntity) {
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final IEntity pEntity) {
		final float fraction = (this.mDuration > 0) ? pSecondsElapsed / this.mDuration : 1;
		pEntity.setRotation(pEntity.getRotation() + this.mRotation * fraction);
	}
}
