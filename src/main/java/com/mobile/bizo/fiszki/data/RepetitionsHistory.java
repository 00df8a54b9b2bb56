/*
 * Records how many repetitions were made on one day, keeping the date both as its string and as a
 * Calendar parsed once at construction with CalendarHelper.dateFromString.
 */
package com.mobile.bizo.fiszki.data;

import com.mobile.bizo.fiszki.CalendarHelper;

import java.util.Calendar;

public class RepetitionsHistory
{
	private String dateString;
	private Calendar date;
	private int repetitionsMade;
	
	public RepetitionsHistory(String dateString, int repetitionsMade)
	{
		super();
		this.dateString = dateString;
		this.date = CalendarHelper.dateFromString(this.dateString);
		this.repetitionsMade = repetitionsMade;
	}

	public String getDateString()
	{
		return dateString;
	}

	public Calendar getDate()
	{
		return date;
	}
	
	public int getRepetitionsMade()
	{
		return repetitionsMade;
	}	
}
