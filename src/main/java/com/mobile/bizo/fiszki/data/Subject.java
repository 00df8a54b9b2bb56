/*
 * Holds a subject's ID, default name, per-language name translations, per-level counts of all
 * words and of learnt words, and a selected flag. set overwrites this object from another Subject
 * by copying into the existing maps. onWordLearnt keeps the learnt counts current.
 */
package com.mobile.bizo.fiszki.data;

import java.util.HashMap;
import java.util.Map;

public class Subject
{
	private int subjectID;
	private String name;
	private Map<String, String> nameTranslations;
	private Map<Integer, Integer> wordsPerLevelCount;
	private Map<Integer, Integer> learntWordsPerLevelCount;
	private boolean selected;
	
	public Subject(int subjectID, String name, HashMap<String, String> nameTranslations, Map<Integer, Integer> wordsPerLevelCount,
			Map<Integer, Integer> learntWordsPerLevelCount, boolean selected)
	{
		super();
		this.subjectID = subjectID;
		this.name = name;
		this.nameTranslations = nameTranslations;
		this.wordsPerLevelCount = wordsPerLevelCount;
		this.learntWordsPerLevelCount = learntWordsPerLevelCount;
		this.selected = selected;
	}
	
	/**
	 * Copies into the existing maps where they exist, so a map obtained earlier through a getter
	 * sees the new contents rather than going stale.
	 */
	public void set(Subject newSubject)
	{
		subjectID = newSubject.subjectID;
		name = newSubject.name;
		
		nameTranslations = setMap(newSubject.nameTranslations, nameTranslations);
		wordsPerLevelCount = setMap(newSubject.wordsPerLevelCount, wordsPerLevelCount);
		learntWordsPerLevelCount = setMap(newSubject.learntWordsPerLevelCount, learntWordsPerLevelCount);
		
		selected = newSubject.selected;
	}
	
	/**
	 * A null source returns null, so the field becomes null. A null target gets a new HashMap.
	 * Otherwise target is cleared and refilled: a target of {1=5} with a source of {2=3} ends as
	 * {2=3}.
	 */
	private <K,V> Map<K,V> setMap(Map<K,V> source, Map<K,V> target) {
	    if (source == null) {
            return null;
        }
	    
	    if (target == null)
            target = new HashMap<K,V>();
	    
	    target.clear();
	    for(Map.Entry<K, V> e : source.entrySet())
	        target.put(e.getKey(), e.getValue());
	    
        return target;
	}

	public int getSubjectID()
	{
		return subjectID;
	}

	public String getName()
	{
		return name;
	}

	public String getLocalizedName(String currentLanguage)
	{
		// The lookup key is "Name" followed by the language code; a missing or empty entry falls
		// back to the default name.
		String translation = nameTranslations.get("Name" + currentLanguage);
		if(translation == null || translation.length() <= 0)
			return name;
		else
			return translation;
	}

	public int getWordsCount(int levelID)
	{
		// A level with no entry counts as 0 words.
		return wordsPerLevelCount.containsKey(levelID) ? wordsPerLevelCount.get(levelID) : 0;
	}
	
	public int getLearntWordsCount(int levelID)
	{
		return learntWordsPerLevelCount.containsKey(levelID) ? learntWordsPerLevelCount.get(levelID) : 0;
	}
	
	public void onWordLearnt(int levelID)
	{
		// An absent level starts from 0, so the first call stores 1 and the next stores 2.
		learntWordsPerLevelCount.put(levelID, getLearntWordsCount(levelID) + 1);
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * Returns the live map, so changes made through it change this subject.
	 */
	public Map<Integer, Integer> getWordsPerLevelCount()
	{
		return wordsPerLevelCount;
	}

	public Map<Integer, Integer> getLearntWordsPerLevelCount()
	{
		return learntWordsPerLevelCount;
	}
}
