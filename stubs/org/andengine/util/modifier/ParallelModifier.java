package org.andengine.util.modifier;

/**
 * Stand-in for the AndEngine 2D engine's ParallelModifier (no drawing): all modifiers get the same
 * time; it finishes when every one of them has finished.
 */
public class ParallelModifier<T> extends BaseModifier<T> {
	private final IModifier<T>[] mModifiers;
	private boolean mStarted;

	@SafeVarargs
	public ParallelModifier(final IModifier<T>... pModifiers) {
		this(null, pModifiers);
	}

	@SafeVarargs
	public ParallelModifier(final IModifierListener<T> pModifierListener, final IModifier<T>... pModifiers) {
		super(pModifierListener);
		// Empty pModifiers is accepted in this stub, unlike AndEngine, which throws
		// IllegalArgumentException; then the first onUpdate finishes at once, returning 0.
		this.mModifiers = pModifiers;
	}

	@Override
	public ParallelModifier<T> deepCopy() {
		final IModifier<T>[] copies = this.mModifiers.clone();
		for(int i = 0; i < copies.length; i++) {
			copies[i] = this.mModifiers[i].deepCopy();
		}
		return new ParallelModifier<T>(copies);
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
		float secondsUsed = 0;
		boolean allFinished = true;
		for(final IModifier<T> modifier : this.mModifiers) {
			secondsUsed = Math.max(secondsUsed, modifier.onUpdate(pSecondsElapsed, pItem));
			allFinished &= modifier.isFinished();
		}
		if(allFinished) {
			this.mFinished = true;
			this.onModifierFinished(pItem);
		}
		return secondsUsed;
	}

	@Override
	public void reset() {
		this.mFinished = false;
		this.mStarted = false;
		for(final IModifier<T> modifier : this.mModifiers) {
			modifier.reset();
		}
	}
}
