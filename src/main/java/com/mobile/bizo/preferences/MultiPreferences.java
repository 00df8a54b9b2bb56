package com.mobile.bizo.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class MultiPreferences {
	private Context mContext;
	private String mName;
	private String appPackageName;
	
	public MultiPreferences(Context context, String name) {
		this(context, context.getApplicationInfo().packageName, name);
	}
	
	public MultiPreferences(Context context, String appPackageName, String name) {
		mContext = context;
		mName = name;
		this.appPackageName = appPackageName;
	}
	
	/**
	 * Sets new value for key
	 * @param key
	 * @param value
	 */
	public void setString(String key, String value){
		// Type code 1 marks a string entry; getString must build its URI with the same code to
		// read this value back.
		Uri createQueryUri = MultiProvider.createQueryUri(appPackageName, mName, key, 1);
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		mContext.getContentResolver().update(createQueryUri, values, null, null);
	}
	
	/**
	 * Gets value for key if exists, if not returns defValue
	 * @param key
	 * @param defValue
	 * @return
	 */
	public String getString(String key, String defValue){
		Uri createQueryUri = MultiProvider.createQueryUri(appPackageName, mName, key, 1);
		Cursor cursor = mContext.getContentResolver().query(createQueryUri, null, null, null, null);
		if(cursor != null && cursor.moveToFirst()){
			String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
			// An empty stored string is treated as absent, so a value of "" can never be read
			// back; defValue is returned instead.
			if(!value.equals("")){
				defValue = value;
			}
			// The cursor is closed only when it had a first row; a non-null cursor with no rows is
			// left open.
			cursor.close();
		}
		return defValue;
	}
	/**
	 * Sets new value for key
	 * @param key
	 * @param value
	 */
	public void setInt(String key, int value){
		Uri createQueryUri = MultiProvider.createQueryUri(appPackageName, mName, key, 2);
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		mContext.getContentResolver().update(createQueryUri, values, null, null);
	}
	
	/**
	 * Gets value for key if exists, if not returns defValue
	 * @param key
	 * @param defValue
	 * @return
	 */
	public int getInt(String key, int defValue){
		Uri createQueryUri = MultiProvider.createQueryUri(appPackageName, mName, key, 2);
		Cursor cursor = mContext.getContentResolver().query(createQueryUri, null, null, null, null);
		if(cursor != null && cursor.moveToFirst()){
			int value = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
			// -1 doubles as the "not found" marker, so a stored -1 reads back as defValue.
			if(value != -1){
				defValue = value;
			}
			cursor.close();
		}
		return defValue;
	}
	
	/**
	 * Sets new value for key
	 * @param key
	 * @param value
	 */
	public void setLong(String key, long value){
		Uri createQueryUri = MultiProvider.createQueryUri(appPackageName, mName, key, 3);
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		mContext.getContentResolver().update(createQueryUri, values, null, null);
	}
	
	/**
	 * Gets value for key if exists, if not returns defValue
	 * @param key
	 * @param defValue
	 * @return
	 */
	public long getLong(String key, long defValue){
		Uri createQueryUri = MultiProvider.createQueryUri(appPackageName, mName, key, 3);
		Cursor cursor = mContext.getContentResolver().query(createQueryUri, null, null, null, null);
		if(cursor != null && cursor.moveToFirst()){
			long value = cursor.getLong(cursor.getColumnIndexOrThrow("value"));
			// As in getInt, a stored -1 cannot be told apart from a missing entry and yields
			// defValue.
			if(value != -1){
				defValue = value;
			}
			cursor.close();
		}
		return defValue;
	}
	
	/**
	 * Sets new value for key
	 * @param key
	 * @param value
	 */
	public void setBoolean(String key, boolean value){
		Uri createQueryUri = MultiProvider.createQueryUri(appPackageName, mName, key, 4);
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		mContext.getContentResolver().update(createQueryUri, values, null, null);
	}
	
	/**
	 * Gets value for key if exists, if not returns defValue
	 * @param key
	 * @param defValue
	 * @return
	 */
	public boolean getBoolean(String key, boolean defValue){
		// The default is carried as 1 or 0 so it can be compared with the stored integer; any
		// stored value other than 1 reads as false.
		int value = defValue ? 1 : 0;
		Uri createQueryUri = MultiProvider.createQueryUri(appPackageName, mName, key, 4);
		Cursor cursor = mContext.getContentResolver().query(createQueryUri, null, null, null, null);
		if(cursor != null && cursor.moveToFirst()){
			int valueDB = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
			if(valueDB != value){
				value = valueDB;
			}
			cursor.close();
		}
		return value == 1;
	}
	
	/**
	 * removes preference
	 * @param key
	 */
	public void removePreference(String key){
		// Deletion uses type code 2 for every key, whatever type it was written with.
		Uri createQueryUri = MultiProvider.createQueryUri(appPackageName, mName, key, 2);
		mContext.getContentResolver().delete(createQueryUri, null, null);
	}
	
	/**
	 * removes all preferences
	 */
	public void clearPreferences(){
		// Type code 5 with an empty key addresses the whole preference set named mName rather than
		// one key.
		Uri createQueryUri = MultiProvider.createQueryUri(appPackageName, mName, "", 5);
		mContext.getContentResolver().delete(createQueryUri, null, null);
	}
	
}
