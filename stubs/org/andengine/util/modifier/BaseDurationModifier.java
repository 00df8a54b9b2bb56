package org.andengine.util.modifier;

/**
 * Stand-in for the AndEngine 2D engine's BaseDurationModifier (no drawing). On its first update it
 * initializes and reports the start; each update uses at most the time left; the update that reaches
 * the duration sets the end, marks it finished and reports the finish.
 */
public abstract class BaseDurationModifier<T> extends BaseModifier<T> {
	private float mSecondsElapsed;
	private boolean mStarted;
	protected float mDuration;

	public BaseDurationModifier(final float pDuration) {
		this.mDuration = pDuration;
	}

	public BaseDurationModifier(final float pDuration, final IModifierListener<T> pModifierListener) {
		super(pModifierListener);
		this.mDuration = pDuration;
	}

	protected BaseDurationModifier(final BaseDurationModifier<T> pBaseDurationModifier) {
		this(pBaseDurationModifier.mDuration);
	}

	public float getSecondsElapsed() {
		return this.mSecondsElapsed;
	}

	protected abstract void onManagedInitialize(final T pItem);

	protected abstract void onManagedUpdate(final float pSecondsElapsed, final T pItem);

	@Override
	public float onUpdate(final float pSecondsElapsed, final T pItem) {
		if(this.mFinished) {
			return 0;
		}
		if(!this.mStarted) {
			this.mStarted = true;
			this.onManagedInitialize(pItem);
			this.onModifierStarted(pItem);
		}
		final float secondsUsed = Math.max(0, Math.min(pSecondsElapsed, this.mDuration - this.mSecondsElapsed));
		this.mSecondsElapsed += secondsUsed;
		this.onManagedUpdate(secondsUsed, pItem);
		if(this.mSecondsElapsed >= this.mDuration) {
			this.mSecondsElapsed = this.mDuration;
			this.mFinished = true;
			this.onModifierFinished(pItem);
		}
		return secondsUsed;
	}

	@Override
	public void reset() {
		this.mFinished = false;
		this.mStarted = false;
		this.mSecondsElapsed = 0;
	}
}
