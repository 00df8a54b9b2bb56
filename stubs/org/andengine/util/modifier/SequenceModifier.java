package org.andengine.util.modifier;

/**
 * Stand-in for the AndEngine 2D engine's SequenceModifier (no drawing): runs its modifiers one after
 * another, handing the time one leaves over to the next.
 */
public class SequenceModifier<T> extends BaseModifier<T> {
	private final IModifier<T>[] mModifiers;
	private int mCurrentIndex;
	private boolean mStarted;

	@SafeVarargs
	public SequenceModifier(final IModifier<T>... pModifiers) {
		this(null, pModifiers);
	}

	@SafeVarargs
	public SequenceModifier(final IModifierListener<T> pModifierListener, final IModifier<T>... pModifiers) {
		super(pModifierListener);
		// Empty pModifiers is accepted in this stub, unlike AndEngine, which throws
		// IllegalArgumentException; then onUpdate returns 0 and never finishes.
		this.mModifiers = pModifiers;
	}

	@Override
	public SequenceModifier<T> deepCopy() {
		final IModifier<T>[] copies = this.mModifiers.clone();
		for(int i = 0; i < copies.length; i++) {
			copies[i] = this.mModifiers[i].deepCopy();
		}
		return new SequenceModifier<T>(copies);
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final T pItem) {
		if(this.mFinished) {
			return 0;
		}
		if(!this.mStarted) {
			this.mStarted = true;
			this.onModifierStarted(pItem);
		}
		float secondsLeft = pSecondsElapsed;
		while(this.mCurrentIndex < this.mModifiers.length) {
			final IModifier<T> modifier = this.mModifiers[this.mCurrentIndex];
			secondsLeft -= modifier.onUpdate(secondsLeft, pItem);
			if(!modifier.isFinished()) {
				break;
			}
			this.mCurrentIndex++;
			if(this.mCurrentIndex == this.mModifiers.length) {
				this.mFinished = true;
				this.onModifierFinished(pItem);
			} else if(secondsLeft <= 0) {
				break;
			}
		}
		return pSecondsElapsed - secondsLeft;
	}

	@Override
	public void reset() {
		this.mFinished = false;
		this.mStarted = false;
		this.mCurrentIndex = 0;
		for(final IModifier<T> modifier : this.mModifiers) {
			modifier.reset();
		}
	}
}
