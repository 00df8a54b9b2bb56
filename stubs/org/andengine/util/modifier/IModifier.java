package org.andengine.util.modifier;

/**
 * Stand-in for the AndEngine 2D engine's IModifier (no drawing): something that changes an item over
 * time as its owner feeds it the elapsed seconds.
 */
public interface IModifier<T> {
	public void reset();

	public boolean isFinished();

	public boolean isAutoUnregisterWhenFinished();

	public void setAutoUnregisterWhenFinished(final boolean pAutoUnregisterWhenFinished);

	public IModifier<T> deepCopy();

	/** Returns the seconds of pSecondsElapsed that were used; less once the modifier finishes. */
	public float onUpdate(final float pSecondsElapsed, final T pItem);

	public void addModifierListener(final IModifierListener<T> pModifierListener);

	public boolean removeModifierListener(final IModifierListener<T> pModifierListener);

	public interface IModifierListener<T> {
		public void onModifierStarted(final IModifier<T> pModifier, final T pItem);

		public void onModifierFinished(final IModifier<T> pModifier, final T pItem);
	}
}
