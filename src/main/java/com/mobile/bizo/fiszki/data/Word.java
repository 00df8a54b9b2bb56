/*
 * Holds one vocabulary word with its ID, subject and level IDs, type, default text, per-language
 * translations and a default flag. getLocalizedWord chooses the text to show for a language code.
 */
package com.mobile.bizo.fiszki.data;

import java.io.Serializable;
import java.util.HashMap;

public class Word implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int wordID;
	private int subjectID;
	private int levelID;
	private String type;
	private String word;
	private HashMap<String, String> wordTranslations;
	private boolean isDefault;
	
	
	public Word(int wordID, int subjectID, int levelID, String type, String word,
			HashMap<String, String> wordTranslations, boolean isDefault)
	{
		super();
		this.wordID = wordID;
		this.subjectID = subjectID;
		this.levelID = levelID;
		this.type = type;
		this.word = word;
		this.wordTranslations = wordTranslations;
		this.isDefault = isDefault;
	}


	public int getWordID()
	{
		return wordID;
	}


	public int getSubjectID()
	{
		return subjectID;
	}


	public int getlevelID()
	{
		return levelID;
	}


	public String getType()
	{
		return type;
	}


	public String getWord()
	{
		return word;
	}

	public String getLocalizedWord(String currentLanguage)
	{
		// The lookup key is "Value" followed by the language code; a missing or empty entry falls
		// back to the default word, and a null language gives the key "Valuenull".
		String translation = wordTranslations.get("Value" + currentLanguage);
		if(translation == null || translation.length() <= 0)
			return word;
		else
			return translation;
	}


	public boolean isDefault()
	{
		return isDefault;
	}

	
}
