package org.andengine.entity.modifier;

/**
 * Stand-in for the AndEngine 2D engine's FadeInModifier (no drawing): alpha from 0 to 1.
 */
public class FadeInModifier extends AlphaModifier {
	public FadeInModifier(final float pDuration) {
		super(pDuration, 0, 1);
	}

	protected FadeInModifier(final FadeInModifier pFadeInModifier) {
		super(pFadeInModifier);
	}

	@Override
	public FadeInModifier deepCopy() {
		return new FadeInModifier(this);
	}
}
