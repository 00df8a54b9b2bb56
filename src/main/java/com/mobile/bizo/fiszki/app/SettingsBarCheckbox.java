/*
 * Turns a ProgressBar into a two-state switch. Any progress at 0.5 or above snaps the knob to 0.75
 * (checked), and anything below snaps it to 0.25 (unchecked). Dragging moves the knob through
 * updateProgress. On release, a touch that ended inside the touch area and caused no state change
 * sends the indicator to the opposite position.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.ProgressBar;

import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SettingsBarCheckbox extends ProgressBar {

	/**
	 * Starts as true so that setChecked(false) in the constructor counts as a change and snaps the
	 * knob to 0.25.
	 */
	private boolean checked = true;
	
	private boolean checkedChanged;
	private boolean saveChecked;
	
	public SettingsBarCheckbox(float pX, float pY,
							   TextureRegion gui,
							   TiledTextureRegion knob,
							   VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, gui, null, knob, pVertexBufferObjectManager);
		
		setChecked(false);
	}
	
	@Override
	public void updateProgress(float progress) {
		updateChecked(progress >= 0.5f);
	}
	
	private void updateChecked(boolean checked) {
		// The knob is snapped only when the state actually flips.
		if(checked != this.checked) {
			this.checked = checked;
			
			super.updateProgress(checked ? 0.75f : 0.25f);
		}
	}
	
	@Override
	public boolean onAreaTouched(TouchEvent sceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		
		if(sceneTouchEvent.isActionDown()) {
			// On touch-down it records the starting state. If super's handling of any later event
			// flips it, checkedChanged marks the gesture as a drag.
			saveChecked = checked;
			checkedChanged = false;
		}
		
		super.onAreaTouched(sceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);

		if(checked != saveChecked) {
			checkedChanged = true;
		}
		
		// a plain tap without dragging toggles the state
		if(sceneTouchEvent.isActionUp() && !checkedChanged && touchRect.contains(pTouchAreaLocalX, pTouchAreaLocalY)) {
			// Sets the indicator to 0.75 of its maximum when unchecked, or 0.25 when checked.
			progressIndicator.setProgress((!checked ? 0.75f : 0.25f) * progressIndicator.getMaxProgress());
		}
		// Every touch event is reported as handled.
		return true;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		updateChecked(checked);
	}

}
