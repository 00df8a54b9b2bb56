/*
 * Holds one word's repetition record: an interval in days, a date, correct and wrong counts, an
 * iteration number, an optional learn date and a hidden flag. Each date is kept both as the string
 * it was given and as a Calendar parsed once in the constructor with
 * CalendarHelper.dateFromString. The class has no setters.
 */
package com.mobile.bizo.fiszki.data;

import com.mobile.bizo.fiszki.CalendarHelper;

import java.io.Serializable;
import java.util.Calendar;

public class Repetition implements Serializable
{
	private static final long serialVersionUID = 1L;
	private int wordID;
	private float days;
	private Calendar date;
	private String dateString;
	private int correct;
	private int wrong;
	private int iteration;
	private Calendar learnDate;
	private String learnDateString;
	private boolean hidden;
	
	public Repetition(int wordID, float days, String dateString, int correct, int wrong, int iteration, String learnDateString,
			boolean hidden)
	{
		super();
		this.wordID = wordID;
		this.days = days;
		this.dateString = dateString;
		// The date string is always parsed, so it must be in the form
		// CalendarHelper.dateFromString reads.
		this.date = CalendarHelper.dateFromString(dateString);
		this.correct = correct;
		this.wrong = wrong;
		this.iteration = iteration;
		this.learnDateString = learnDateString;
		// A null or empty learn date gives a null Calendar, while learnDateString keeps the
		// original null or empty value; for "" getLearnDate returns null and getLearnDateString
		// returns "".
		this.learnDate = (learnDateString == null || learnDateString.length() <= 0 ? null : CalendarHelper.dateFromString(learnDateString));
		this.hidden = hidden;
	}

	public int getWordID()
	{
		return wordID;
	}

	public float getDays()
	{
		return days;
	}

	public Calendar getDate()
	{
		return date;
	}

	public int getCorrect()
	{
		return correct;
	}

	public int getWrong()
	{
		return wrong;
	}

	public int getIteration()
	{
		return iteration;
	}
	
	public Calendar getLearnDate()
	{
		return learnDate;
	}
	public String getDateString()
	{
		return dateString;
	}
	public String getLearnDateString()
	{
		return learnDateString;
	}
	public boolean isHidden()
	{
		return hidden;
	}
}
