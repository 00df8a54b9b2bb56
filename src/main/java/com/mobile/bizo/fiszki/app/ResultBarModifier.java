/*
 * Animates a ProgressBar's indicator from one value to another over a set duration, with an
 * optional ease function. The base span modifier computes each intermediate value and passes it to
 * onSetValue, which writes it to the indicator's progress. The first value goes through the same
 * path. Applying it to any entity that is not a ProgressBar throws IllegalArgumentException on the
 * first update.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.ProgressBar;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.util.modifier.BaseSingleValueSpanModifier;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.IEaseFunction;

public class ResultBarModifier extends BaseSingleValueSpanModifier<IEntity> implements IEntityModifier {

	public ResultBarModifier(final float pDuration, final float pFromValue, final float pToValue,
			final IEaseFunction pEaseFunction) {
		super(pDuration, pFromValue, pToValue, pEaseFunction);
	}

	public ResultBarModifier(final float pDuration, final float pFromValue, final float pToValue,
			final IModifier.IModifierListener<IEntity> pEntityModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromValue, pToValue, pEntityModifierListener, pEaseFunction);
	}

	public ResultBarModifier(final float pDuration, final float pFromValue, final float pToValue,
			final IModifier.IModifierListener<IEntity> pEntityModifierListener) {
		super(pDuration, pFromValue, pToValue, pEntityModifierListener);
	}

	public ResultBarModifier(final float pDuration, final float pFromValue, final float pToValue) {
		super(pDuration, pFromValue, pToValue);
	}

	protected ResultBarModifier(final ResultBarModifier pBaseSingleValueSpanModifier) {
		super(pBaseSingleValueSpanModifier);
	}

	/**
	 * Copies through the protected copy constructor, so a copy keeps duration, values, listener
	 * and easing.
	 */
	@Override
	public ResultBarModifier deepCopy() {
		return new ResultBarModifier(this);
	}

	@Override
	protected void onSetInitialValue(final IEntity pEntity, final float pValue) {
		// Reuses onSetValue with 0 percent done, so the start value also goes through the
		// ProgressBar type check.
		this.onSetValue(pEntity, 0, pValue);
	}

	@Override
	protected void onSetValue(final IEntity pEntity, final float pPercentageDone, final float pValue) {
		if(pEntity instanceof ProgressBar) {
			((ProgressBar)pEntity).getProgressIndicator().setProgress(pValue);
		} else {
			throw new IllegalArgumentException("This modifier works only with ProgressBar");
		}
	}
}
