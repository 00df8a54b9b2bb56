/*
 * Reads the "resources" asset as comma-separated lines and maps each name in the first field to
 * its two integer sizes. A line with fewer than three fields is skipped, and fields after the
 * third are ignored. A repeated name keeps the later line. A non-numeric size throws
 * NumberFormatException, and an IOException is rethrown as a RuntimeException.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ResourcesCSVParser
{
	static class ResourceCSVEntry
	{
		final String zipName;
		final int zipSize;
		final int uncompressedSize;

		public ResourceCSVEntry(String zipName, int zipSize, int uncompressedSize)
		{
			this.zipName = zipName;
			this.zipSize = zipSize;
			this.uncompressedSize = uncompressedSize;
		}
	}

	public static Map<String, ResourceCSVEntry> parse(Context context)
	{
		Map<String, ResourceCSVEntry> result = new HashMap<String, ResourceCSVEntry>();

		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("resources")));
			String line;
			while ((line = reader.readLine()) != null)
			{
				String[] lineSplit = line.split(",");
				if (lineSplit.length > 2)
				{
					result.put(lineSplit[0], new ResourceCSVEntry(lineSplit[0], Integer.parseInt(lineSplit[1]), Integer.parseInt(lineSplit[2])));
				}
			}
		}
		catch (IOException ex)
		{
			throw new RuntimeException("ResourcesCSVParser failed", ex);
		}
		return result;
	}
}
