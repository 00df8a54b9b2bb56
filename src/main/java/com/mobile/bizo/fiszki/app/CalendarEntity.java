package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

/**
 * Month view with a fixed grid of 6 rows by 7 columns, weeks starting on Monday. A cell's index
 * equals the offset of the month's first day plus day-1, so 42 cells fit any month (at most 6 + 31
 * = 37 are used).
 */
public class CalendarEntity extends Entity {
	// Labels
	private AligningLimitedText monthText;
	private AligningLimitedText yearText;
	
	// Calendar and days
	private Calendar calendar;
	private AligningLimitedText[] dayOfTheWeekLabels = new AligningLimitedText[COLUMNS_COUNT];
	private CalendarCell[] cells = new CalendarCell[ROWS_COUNT * COLUMNS_COUNT];
	
	// Listeners
	private IOnDaySelectedListener selectListener;
	
	// Dimensions of the calendar entity
	private float width;
	private float height;
	
	// Touch areas
	private List<ITouchArea> cellsTouchAreas = new ArrayList<ITouchArea>();
	
	// Marked cells
	private Set<Integer> markedCellsNumber = new HashSet<Integer>();
	
	// Selected cell
	private int selectedCellNumber = -1;
	
	// Locale
	private Locale currentLocale;
	
	// Constants
	private static final int COLUMNS_COUNT = 7;
	private static final int ROWS_COUNT = 6;
	private static final float COLUMN_WIDTH_PART = 0.075f;
	private static final float COLUMN_SPACING_PART = 0.053f;
	private static final float ROW_HEIGHT_PART = 0.055f;
	private static final float ROW_SPACING_PART = 0.055f;
	
	// Listener interface
	public interface IOnDaySelectedListener {
		public void onSelect(int day, int month, int year);
	}
	
	/*
	 * CONSTRUCTOR
	 */
	public CalendarEntity(float pX, float pY, float pWidth, float pHeight, Font monthFont, float monthFontScale, VertexBufferObjectManager pVertexBufferObjectManager,
						  TextureRegion associatedDayRegion, TextureRegion selectedDayRegion, Locale pLocale) {
		super(pX, pY);
		
		// 1. Set properties
		width = pWidth;
		height = pHeight;
		currentLocale = pLocale;
		
		// 2. Add month caption
		monthText = new AligningLimitedText(pWidth / 2f, pHeight * 0.070f, monthFont, 2f, "", 25,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		monthText.setMaxHeight(pHeight * 0.085f);
		attachChild(monthText);
		
		// 3. Add year caption
		yearText = new AligningLimitedText(pWidth / 2f, pHeight * 0.140f, monthFont, 2f, "", 5,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		yearText.setMaxHeight(pHeight * ROW_HEIGHT_PART);
		attachChild(yearText);
		
		// 4. Add day of the week signatures
		for (int i = 0; i < dayOfTheWeekLabels.length; i++) {
			dayOfTheWeekLabels[i] = new AligningLimitedText(getColumnCenterX(i), pHeight * 0.260f, monthFont, 2f, "", 10,
					HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
			dayOfTheWeekLabels[i].setMaxHeight(pHeight * ROW_HEIGHT_PART);
			dayOfTheWeekLabels[i].setColor(Color.RED);
			attachChild(dayOfTheWeekLabels[i]);
		}
		updateDayOfWeekTexts();
		
		// 5. Add days cells
		for (int i = 0; i < cells.length; i++) {
			float cellWidth = pWidth * COLUMN_WIDTH_PART;
			float cellHeight = pHeight * ROW_HEIGHT_PART;
			
			cells[i] = new CalendarCell(getColumnCenterX(i % COLUMNS_COUNT), getRowCenterY(i / COLUMNS_COUNT),
				cellWidth, cellHeight,
				cellWidth + pWidth * COLUMN_SPACING_PART - 1f, 2f * cellHeight - 1f,
				monthFont, pVertexBufferObjectManager,
				associatedDayRegion, selectedDayRegion);
			cells[i].setDayNumber(i); // to update positions before current day is set
			
			cells[i].setOnClickListener(new ClickableRectangle.OnClickListener() {
				@Override
				public void onClick(ClickableRectangle pClickableRectangle, float pTouchX, float pTouchY) {
					// One shared handler shape: the clicked rectangle is matched back to its cell
					// index, and hidden cells are ignored.
					for (int j = 0; j < cells.length; j++)
						if (pClickableRectangle == cells[j].getClickArea()) {
							if (cells[j].isActive()) selectCell(j);
							break;
						}
				}
			});
			cellsTouchAreas.add(cells[i].getClickArea());
			attachChild(cells[i]);
		}
		
		// 6. Get current date
		setCurrentDate();
	}
	
	// Getters & Setters
	// - Locale
	public Locale getCurrentLocale() {
		return currentLocale;
	}
	public void setCurrentLocale(Locale currentLocale) {
		this.currentLocale = currentLocale;
		updateMonthText();
		updateDayOfWeekTexts();
	}

	// - Current month
	public int getCurrentDay() { return calendar.get(Calendar.DATE); }
	public int getCurrentMonth() { return calendar.get(Calendar.MONTH); }
	public int getCurrentYear() { return calendar.get(Calendar.YEAR); }
		
	// - Listener
	public void setOnDaySelectedListener(IOnDaySelectedListener pListener) {
		selectListener = pListener;
	}
	
	/*
	 * HELPERS
	 */
	// Returns the center position of the column
	private float getColumnCenterX(int columnNumber) {
		// Columns start one cell width in from the left edge. Example with width 800: column 0
		// center = 800 * (0.0375 + 0.075) = 90.
		return width * (columnNumber * (COLUMN_WIDTH_PART + COLUMN_SPACING_PART) + COLUMN_WIDTH_PART / 2f + COLUMN_WIDTH_PART);
	}
	
	// Returns the center position of the row
	private float getRowCenterY(int rowNumber) {
		// Each row takes one row height plus an equal gap, starting 35.5% down. Example with
		// height 480: row 0 center = 480 * (0.0275 + 0.355) = 183.6.
		return height * ((rowNumber + 0.5f) * ROW_HEIGHT_PART + 0.355f + rowNumber * ROW_HEIGHT_PART);
	}
	
	/*
	 * METHODS
	 */
	// Current date is set
	public void setCurrentDate() {
		calendar = Calendar.getInstance();
		
		// Update month data
		setMonth();
	}
	
	// Previous month is set
	public void setPreviousMonth() {
		calendar.add(Calendar.MONTH, -1);
		
		// Update month data
		setMonth();
	}
	
	// Next month is set
	public void setNextMonth() {
		calendar.add(Calendar.MONTH, 1);
		
		// Update month data
		setMonth();
	}
	
	// Returns days in current month
	public int getDaysInCurrentMonth() {
		return calendar.getActualMaximum(Calendar.DATE);
	}
	
	// Private: Updates the month and year captions, fills the cells with proper day numbers and makes only the needed cells visible
	private void setMonth() {
		selectCell(-1); // to unselect cell
		
		// 2. Update month and year captions
		updateMonthText();
		yearText.setText(getCurrentYear());
		
		// 3. Active cells
		int firstDayInMonth = getFirstDayCellNumber();					 // [0..6]
		// Exclusive end index: cells from first to last-1 hold days 1..N. Example: month starts on
		// Wednesday (2) with 31 days gives cells 2..32.
		int lastDayInMonth = firstDayInMonth + getDaysInCurrentMonth();	 // [0..41] // for-loop: <firstDayInMonth, lastDayInMonth-1> INCLUSIVE
		
		// 4. Make only needed cells visible
		for (int i = 0; i < firstDayInMonth; i++) {
			cells[i].hide();
		}
		for (int i = firstDayInMonth; i < lastDayInMonth; i++) {
			cells[i].setDayNumber(i - firstDayInMonth + 1);
		}
		for (int i = lastDayInMonth; i < cells.length; i++) {
			cells[i].hide();
		}
	}
	
	// Private: Updates the month text caption
	private void updateMonthText() {
		monthText.setText(new SimpleDateFormat("LLLL", currentLocale).format(calendar.getTime()).toUpperCase(currentLocale));
	}
	
	// Private: Updates the localized text representations of days of the week
	private void updateDayOfWeekTexts() {
		// Only the weekday names are used, so the date chosen for the week does not matter;
		// stepping one day seven times gives Monday to Sunday.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		for (int i = 0; i < dayOfTheWeekLabels.length; i++) {
			dayOfTheWeekLabels[i].setText(new SimpleDateFormat("EEE", currentLocale).format(c.getTime()));
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
	}
	
	// Private: Returns the cell number of for the 1st day in the month: <0, 6>
	private int getFirstDayCellNumber() {
		// Temporarily moves the calendar to day 1 to read its weekday, then restores the day, so
		// the current date is unchanged afterwards.
		int today = getCurrentDay();
		calendar.set(Calendar.DATE, 1);
		// Shifts Calendar's Sunday-first numbering so Monday is 0 and Sunday is 6; adding 7 keeps
		// the value non-negative before the modulo.
		int firstDayInMonth = (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + COLUMNS_COUNT) % COLUMNS_COUNT;
		calendar.set(Calendar.DATE, today);
		return firstDayInMonth;
	}
	
	// Returns true when the given cell number is within range
	private boolean isCellNumberCorrect(int cellNumber) {
		return (cellNumber >= 0 && cellNumber < cells.length);
	}
	
	// <1,28|29|30|31>
	public void selectDay(int day) {
		// A day outside the current month gives an index out of range, which only clears the
		// selection.
		selectCell(getFirstDayCellNumber() + day - 1);
	}
	
	// Selects the given cell, then calls listener's (only if exists) method (if the cell is active)
	private void selectCell(int cellNumber) {
		// The old cell goes back to MARKED if it is in the marked set, else NORMAL, so selecting
		// does not lose marks.
		if (isCellNumberCorrect(selectedCellNumber)) {
			cells[selectedCellNumber].setState(markedCellsNumber.contains(selectedCellNumber)? CalendarCell.DayState.MARKED : CalendarCell.DayState.NORMAL);
		}
		selectedCellNumber = cellNumber;
		if (isCellNumberCorrect(cellNumber)) {
			// Moves the calendar to the chosen day, so getCurrentDay reflects the selection when
			// the listener runs.
			calendar.set(Calendar.DATE, cells[cellNumber].getDayNumber());
			cells[cellNumber].setState(CalendarCell.DayState.SELECTED);
		
			// Call listener
			if (selectListener != null) selectListener.onSelect(getCurrentDay(), getCurrentMonth(), getCurrentYear());
		}
	}
	
	// Marks the days numbers given in daysNumbers
	public void markDays(List<Integer> daysNumbers) {
		// Set NORMAL state BEFORE clear()
		for (Integer i : markedCellsNumber) {
			if (cells[i].getState() == CalendarCell.DayState.MARKED)
				cells[i].setState(CalendarCell.DayState.NORMAL);
		}
		markedCellsNumber.clear();
		
		// Set MARKED state
		int firstDayCell = getFirstDayCellNumber();				  // [0..6]
		for (Integer dayNumber : daysNumbers) {
			// A day number outside 1 to the month length can index past the 42 cells and throw.
			int cellNumber = firstDayCell + dayNumber - 1;			  // [0..41] // firstDayCell becouse day 1 is placed in that cell!!
			markedCellsNumber.add(cellNumber);
			
			// A selected cell is recorded as marked but kept SELECTED, so it shows the mark once
			// deselected.
			if (cells[cellNumber].getState() == CalendarCell.DayState.NORMAL)
				cells[cellNumber].setState(CalendarCell.DayState.MARKED);
		}
	}
	
	// Returns all day cell click areas
	public List<ITouchArea> getCellsTouchAreas() {
		return cellsTouchAreas;
	}
}
