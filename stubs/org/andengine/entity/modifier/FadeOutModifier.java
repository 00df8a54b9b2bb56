package org.andengine.entity.modifier;

/**
 * Stand-in for the AndEngine 2D engine's FadeOutModifier (no drawing): alpha from 1 to 0.
 */
public class FadeOutModifier extends AlphaModifier {
	public FadeOutModifier(final float pDuration) {
		super(pDuration, 1, 0);
	}

	protected FadeOutModifier(final FadeOutModifier pFadeOutModifier) {
		super(pFadeOutModifier);
	}

	@Override
	public FadeOutModifier deepCopy() {
		return new FadeOutModifier(this);
	}
}
