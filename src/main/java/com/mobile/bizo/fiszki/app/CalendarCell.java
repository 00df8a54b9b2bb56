/*
 * Builds one day cell of a month grid: a day-number label centred on a point, two optional
 * background sprites for the marked and selected looks, and a click rectangle around them.
 * setState shows at most one of the two backgrounds. The cell's own visibility doubles as its
 * active flag: setDayNumber shows the cell and hide hides it. The owner supplies the click
 * listener later, because the rectangle is created without one.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class CalendarCell extends Entity {
	// This enum contains possible day cell states
	public enum DayState {
		NORMAL, MARKED, SELECTED
	};
	
	// Current state
	private DayState state;
	
	private int dayNumber;
	private AligningLimitedText dayText;
	private Sprite marked;
	private Sprite selected;
	private ClickableRectangle clickArea;
	
	/**
	 * Takes centre coordinates rather than a position. The entity stays at its default origin and
	 * each child is offset by half its own size, so sprites of any region size end up centred on
	 * the same point as the label.
	 */
	public CalendarCell(float pCenterX, float pCenterY, float pMaxTextWidth, float pMaxTextHeight,
							float pAreaWidth, float pAreaHeight, Font pFont, VertexBufferObjectManager pVertexBufferObjectManager,
							TextureRegion associatedDayRegion, TextureRegion selectedDayRegion) {
		
		// Marked background
		marked = new Sprite(pCenterX - associatedDayRegion.getWidth() / 2f, pCenterY - associatedDayRegion.getHeight() / 2f,
				associatedDayRegion, pVertexBufferObjectManager);
		attachChild(marked);
		
		// Selected background
		selected = new Sprite(pCenterX - selectedDayRegion.getWidth() / 2f, pCenterY - selectedDayRegion.getHeight() / 2f,
				selectedDayRegion, pVertexBufferObjectManager);
		attachChild(selected);
		
		// Day text
		dayText = new AligningLimitedText(pCenterX, pCenterY, pFont, 10, "", 3,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		// Keeps the label within the given text box so that two-digit day numbers still fit inside
		// the cell.
		dayText.setMaxWidth(pMaxTextWidth);
		dayText.setMaxHeight(pMaxTextHeight);
		dayText.setColor(Color.BLACK);
		attachChild(dayText);
		
		// Active clickable rectangle
		clickArea = new ClickableRectangle(pCenterX - pAreaWidth / 2f, pCenterY - pAreaHeight / 2f,
				pAreaWidth, pAreaHeight, pVertexBufferObjectManager, null);
		attachChild(clickArea);
		
		// DayState is set to NORMAL
		setState(DayState.NORMAL);

	}
	public int getDayNumber() {
		return dayNumber;
	}
	
	/**
	 * Setting a number also makes the cell visible again, so a cell hidden for one month becomes
	 * active as soon as it is given a day.
	 */
	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
		dayText.setText(String.valueOf(dayNumber));
		setVisible(true);
	}
	
	public void hide() {
		setVisible(false);
	}
	
	// Returns whether this cell is active
	public boolean isActive() {
		// Visibility is the only active flag, so a hidden cell reports itself inactive even though
		// it still keeps its last day number and state.
		return isVisible();
	}
	
	public ClickableRectangle getClickArea() {
		return clickArea;
	}

	public void setOnClickListener(ClickableRectangle.OnClickListener pOnClickListener) {
		clickArea.setOnClickListener(pOnClickListener);
	}
	public DayState getState() {
		return state;
	}
	public void setState(DayState state) {
		this.state = state;
		
		// Both backgrounds are hidden first, so a change such as MARKED to SELECTED never leaves
		// two showing; NORMAL shows neither of them.
		marked.setVisible(false);
		selected.setVisible(false);
		
		if (state == DayState.MARKED) marked.setVisible(true);
		else if (state == DayState.SELECTED) selected.setVisible(true);
	}
}
