/*
 * Holds one level's ID, default name, per-language name translations and a selected flag that can
 * be changed after construction.
 */
package com.mobile.bizo.fiszki.data;

import java.util.HashMap;

public class Level
{
	private int levelID;
	private String name;
	private HashMap<String, String> nameTranslations;
	private boolean selected;
	
	public Level(int levelID, String name, HashMap<String, String> nameTranslations, boolean selected)
	{
		super();
		this.levelID = levelID;
		this.name = name;
		this.nameTranslations = nameTranslations;
		this.selected = selected;
	}

	public int getLevelID()
	{
		return levelID;
	}

	public String getName()
	{
		return name;
	}

	public String getLocalizedName(String currentLanguage)
	{
		// The lookup key is "Name" followed by the language code, so "de" reads "Namede"; a
		// missing or empty entry falls back to the default name.
		String translation = nameTranslations.get("Name" + currentLanguage);
		if(translation == null || translation.length() <= 0)
			return name;
		else
			return translation;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
