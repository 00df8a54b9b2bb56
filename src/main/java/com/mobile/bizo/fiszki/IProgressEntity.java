/*
 * Abstract AndEngine entity that carries an optional ProgressIndicator, null until set, and leaves
 * each subclass to decide how a progress value changes its display.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.Entity;

public abstract class IProgressEntity extends Entity {

	protected ProgressIndicator progressIndicator = null;

	public IProgressEntity() {
		super();
	}

	public IProgressEntity(float pX, float pY) {
		super(pX, pY);
	}
	
	public void setProgressIndicator(ProgressIndicator progressIndicator) {
		this.progressIndicator = progressIndicator;
	}
	
	public ProgressIndicator getProgressIndicator() {
		return progressIndicator;
	}
	
	public abstract void updateProgress(float progress);

}
