/*
 * Opens the database as DBHelper does with DBFileBackuper's instance under Robolectric, checks
 * user 1's default language, word count and access, the level names, two translations, and that
 * the helper works again after close, then opens every asset path listed in the asset-paths.txt
 * resource.
 */
package com.mobile.bizo.fiszki.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	@Test
	public void opensAsMainActivityDoesAndEveryLoadedAssetExists() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBHelper helper = new DBHelper(context);
		helper.openDatabase(DBFileBackuper.getInstance());
		IDBSelect db = helper.getDBSelect();

		int user = db.getLastUserID();
		assertEquals(1, user);
		assertNull(db.getLanguage(user));
		assertEquals(20, db.getWordsPerDay(user));
		assertEquals(User.UserAccess.FREE, db.getUserAccess(user));
		List<String> levels = new ArrayList<String>();
		for (Level level : db.getLevels().values()) {
			levels.add(level.getName());
		}
		// The expected text depends on the iteration order of the map getLevels() returns, so that
		// order is checked too.
		assertEquals("[Beginner, Intermediate, Advanced]", levels.toString());
		Map<String, Translation> strings = db.getTranslations();
		assertEquals("Ustawienia", strings.get("settings_menu_title").getTranslation("PL"));
		assertEquals("Einstellungen", strings.get("settings_menu_title").getTranslation("DE"));
		helper.close();
		assertEquals("a closed helper opens again", 1, helper.getDBSelect().getLastUserID());
		helper.close();

		BufferedReader paths = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("asset-paths.txt"), "UTF-8"));
		for (String path = paths.readLine(); path != null; path = paths.readLine()) {
			// Lines beginning with # are skipped; opening a missing asset throws, which fails the
			// test.
			if (!path.startsWith("#")) {
				context.getAssets().open(path).close();
			}
		}
	}
}
