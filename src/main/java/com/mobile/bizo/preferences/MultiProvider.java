/*
 * Every request reads its type code, preferences name and key from the first, second and third
 * path segments that createQueryUri appends. query answers with one row, update stores the
 * ContentValues entry named "value" with the putter the type code picks, and delete removes one
 * key or clears a whole set; insert and getType do nothing. Each call returns a new snapshot, so
 * nothing is cached between calls.
 */
package com.mobile.bizo.preferences;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

/**
 * Serves MultiPreferences: content://PACKAGE.multiprovider/TYPE/NAME/KEY, each NAME kept in the
 * SharedPreferences of that name. Type codes: 1 string, 2 int (also for remove), 3 long, 4 boolean,
 * 5 the whole set (clear). A query gives a "key"/"value" row, or null when the key is not stored.
 */
public class MultiProvider extends ContentProvider {
	private static final String AUTHORITY_SUFFIX = ".multiprovider";

	public static Uri createQueryUri(String appPackageName, String name, String key, int typeCode) {
		// Segment order is the contract with getTypeCode, getPreferences and getKey: typeCode 4,
		// name "settings" and key "sound" under package "p" give the path /4/settings/sound on
		// authority "p.multiprovider".
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(appPackageName + AUTHORITY_SUFFIX)
				.appendPath(String.valueOf(typeCode)).appendPath(name).appendPath(key).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SharedPreferences preferences = getPreferences(uri);
		String key = getKey(uri);
		// Returning null rather than a default lets the caller tell a missing key from one stored
		// with a default-like value.
		if (!preferences.contains(key)) {
			return null;
		}

		Object value;
		switch (getTypeCode(uri)) {
			case 1:
				value = preferences.getString(key, "");
				break;
			case 2:
				value = preferences.getInt(key, -1);
				break;
			case 3:
				value = preferences.getLong(key, -1);
				break;
			case 4:
				// Booleans travel through the cursor as 1 or 0, since the row holds a plain number
				// for every type.
				value = preferences.getBoolean(key, false) ? 1 : 0;
				break;
			// Type 5 and any unknown code have nothing to read, so they give no cursor either.
			default:
				return null;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { "key", "value" });
		cursor.addRow(new Object[] { key, value });
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SharedPreferences.Editor editor = getPreferences(uri).edit();
		String key = getKey(uri);
		switch (getTypeCode(uri)) {
			case 1:
				editor.putString(key, values.getAsString("value"));
				break;
			case 2:
				// The value type must match the code: code 2 reads "value" as an Integer, code 3
				// as a Long, and so on.
				editor.putInt(key, values.getAsInteger("value"));
				break;
			case 3:
				editor.putLong(key, values.getAsLong("value"));
				break;
			case 4:
				editor.putBoolean(key, values.getAsBoolean("value"));
				break;
			default:
				return 0;
		}
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a query right after sees the new value.
		editor.apply();
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SharedPreferences.Editor editor = getPreferences(uri).edit();
		// Only code 5 clears the named set; every other code, 2 included, removes the single key,
		// and the call reports 1 either way.
		if (getTypeCode(uri) == 5) {
			editor.clear();
		} else {
			editor.remove(getKey(uri));
		}
		editor.apply();
		return 1;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private SharedPreferences getPreferences(Uri uri) {
		// MODE_PRIVATE keeps each named set inside this app; other apps reach it only through this
		// provider.
		return getContext().getSharedPreferences(uri.getPathSegments().get(1), Context.MODE_PRIVATE);
	}

	private static int getTypeCode(Uri uri) {
		// A non-numeric first segment throws NumberFormatException from every query, update and
		// delete.
		return Integer.parseInt(uri.getPathSegments().get(0));
	}

	// The empty key of a clear leaves no path segment.
	private static String getKey(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.size() > 2 ? segments.get(2) : "";
	}
}
