package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.Localizable;

import java.util.List;

import org.andengine.entity.scene.ITouchArea;

public interface IMenu extends Localizable {
	public void onOpen(boolean instant);
	public void onClose(boolean instant);
	
	/**
	 * Called by opened menu window when back from currently opened menu is clicked. 
	 * @param menu IMenu currently closed window
	 */
	public void onReturn(IMenu menu);
	
	public MenuActivity.MenuTag getMenuTag();
	
	public List<ITouchArea> getMenuTouchAreas();
}
