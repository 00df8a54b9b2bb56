/*
 * Holds a text key, its default string and per-language translations, and can be written to and
 * rebuilt from an Android Parcel. In the parcel the translation map travels as two parallel string
 * lists, keys then values, which the reading constructor pairs again by index.
 */
package com.mobile.bizo.fiszki.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Translation implements Parcelable
{
	private String key;
	private String string;
	private LinkedHashMap<String, String> stringTranslations;

	public Translation(String key, String string, LinkedHashMap<String, String> stringTranslations)
	{
		super();
		this.key = key;
		this.string = string;
		this.stringTranslations = stringTranslations;
	}

	/**
	 * Must read in the same order writeToParcel writes: key, string, key list, value list.
	 */
	public Translation(Parcel p)
	{
		super();
		key = p.readString();
		string = p.readString();
		
		List<String> keys = new ArrayList<String>();
		p.readStringList(keys);
		
		List<String> values = new ArrayList<String>();
		p.readStringList(values);
		
		stringTranslations = new LinkedHashMap<String, String>();
		// Pairs by index only up to the shorter list, so an extra key or value is dropped.
		for(int i = 0; i < Math.min(keys.size(), values.size()); ++i)
			stringTranslations.put(keys.get(i), values.get(i));
	}

	public String getKey()
	{
		return key;
	}

	public String getString()
	{
		return string;
	}

	/**
	 * Returns the stored LinkedHashMap as its HashMap supertype, not a copy.
	 */
	public HashMap<String, String> getStringTranslations()
	{
		return stringTranslations;
	}

	public String getTranslation(String currentLanguage)
	{
		// The lookup key is "String" followed by the language code; a missing or empty entry falls
		// back to the default string.
		String translation = stringTranslations.get("String" + currentLanguage);
		if(translation == null || translation.length() <= 0)
			return string;
		else
			return translation;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags)
	{
		p.writeString(key);
		p.writeString(string);
		
		// Pairing by index works because a LinkedHashMap iterates keySet and values in the same
		// insertion order.
		p.writeStringList(new ArrayList<String>(stringTranslations.keySet()));
		p.writeStringList(new ArrayList<String>(stringTranslations.values()));
	}

	public static final Parcelable.Creator<Translation> CREATOR = new Parcelable.Creator<Translation>() {
		public Translation createFromParcel(Parcel parcel) {
			return new Translation(parcel);
		}

		public Translation[] newArray(int size) {
			return new Translation[size];
		}
	};
}
