/*
 * Manages the app's SQLite file, which ships prebuilt in assets with a "version" file rather than
 * being created by SQL, so onCreate and onUpgrade do nothing. openDatabase compares the DBVersion
 * stored in the installed file's Fiszki table with the number in assets. If there is no readable
 * installed file, it copies the assets file and tries to restore user data from a backup. If the
 * assets number is newer, it copies assets into a temporary file, carries user data across through
 * ATTACH, then swaps the files. Afterwards the installed file is opened read-write, and
 * getDBSelect wraps that connection in a DBSelect. The constructor sets the static paths, so an
 * instance must exist before openDatabase runs.
 */
package com.mobile.bizo.fiszki.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.HighscoresManager;
import com.mobile.bizo.fiszki.Logger;
import com.mobile.bizo.fiszki.ScoreboardManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "fiszki.db";
	private static String DB_PATH, DB_PATH_TEMP;

	/**
	 * Passed only to SQLiteOpenHelper; the data version that drives migration lives in the Fiszki
	 * table and the assets file.
	 */
	private static final int DB_VERSION = 1;
	private static final int DB_COPY_BUFFER_SIZE = 10240;

	private SQLiteDatabase db;
	private final Context context;

	private IDBSelect dbSelect;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

		this.context = context;
		DB_PATH = getDBPath(context);
		DB_PATH_TEMP = getDBTempPath(context);
	}

	public static String getDBPath(Context context) {
		return context.getDatabasePath(DB_NAME).getAbsolutePath();
	}

	private static String getDBTempPath(Context context) {
		return context.getDatabasePath("fiszki_temp.db").getAbsolutePath();
	}

	/**
	 * Checks version of the database currently in the application
	 */
	private Integer getOldDBVersion() {
		// Returns null when the file is missing, cannot be opened, or the version query fails.
		// Callers treat null as "no usable installed database".
		if (!context.getDatabasePath(DB_NAME).exists()) {
			return null;
		}

		// Trying to open database located in the databases directory
		SQLiteDatabase privateDB;
		try {
			privateDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			return null;
		}

		Cursor dbVersionCursor = null;

		// Taking version number from that database
		try {
			dbVersionCursor = privateDB.rawQuery("SELECT * FROM Fiszki", null);
			dbVersionCursor.moveToFirst();

			// Reads DBVersion from the first row of Fiszki. The finally block closes the cursor
			// and the database on every path, including this return.
			return dbVersionCursor.getInt(dbVersionCursor.getColumnIndex("DBVersion"));
		} catch (SQLiteException e) {
			Log.e("UsersContentDB", "old version exc", e);
		} finally {
			if (dbVersionCursor != null) {
				dbVersionCursor.close();
			}
			privateDB.close();
		}

		return null;
	}

	/**
	 * Checks version of the database file contained in the application assets
	 */
	private Integer getNewDBVersion() {
		BufferedReader reader = null;
		try {
			// The number sits on the first line of the assets "version" file, so "3" gives 3. A
			// missing file or non-numeric text ends in null.
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open("version")));
			return Integer.parseInt(reader.readLine());
		} catch (Exception e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Copies user's data from the (backup) database to a fresh one.
	 * 
	 * @param oldDBPath
	 *            - path to the backupDB file
	 * @param newDBPath
	 *            - path to the new DB file
	 */
	private void updateDatabaseWithAttach(String oldDBPath, String newDBPath) throws IOException {
		// Both files must already exist. The file opened here supplies the unqualified tables, and
		// the old file's tables are reached as oldDB.*.
		SQLiteDatabase newDB = SQLiteDatabase.openDatabase(newDBPath, null, SQLiteDatabase.OPEN_READWRITE);

		// Attach the old database so its tables can be queried as oldDB.*
		newDB.execSQL("ATTACH '" + oldDBPath + "' AS oldDB");

		// Updating levels states
		Cursor oldLevelsCursor = newDB.rawQuery("SELECT * FROM oldDB.Levels", null);
		oldLevelsCursor.moveToFirst();
		// Copies only the Selected flag, matched by LevelID. Old IDs that no longer exist match no
		// row; levels new to this version keep their shipped value.
		for (int index = 0; index < oldLevelsCursor.getCount(); index++) {
			newDB.execSQL("UPDATE Levels SET Selected=? WHERE LevelID=?", new String[] {
					String.valueOf(oldLevelsCursor.getInt(oldLevelsCursor.getColumnIndex("Selected"))),
					String.valueOf(oldLevelsCursor.getInt(oldLevelsCursor.getColumnIndex("LevelID")))
			});

			oldLevelsCursor.moveToNext();
		}
		oldLevelsCursor.close();

		// Updating subjects states
		Cursor oldSubjectsCursor = newDB.rawQuery("SELECT * FROM oldDB.Subjects", null);
		oldSubjectsCursor.moveToFirst();
		for (int i = 0; i < oldSubjectsCursor.getCount(); i++) {
			newDB.execSQL("UPDATE Subjects SET Selected=? WHERE SubjectID=?", new String[] {
					String.valueOf(oldSubjectsCursor.getInt(oldSubjectsCursor.getColumnIndex("Selected"))),
					String.valueOf(oldSubjectsCursor.getInt(oldSubjectsCursor.getColumnIndex("SubjectID")))
			});

			oldSubjectsCursor.moveToNext();
		}
		oldSubjectsCursor.close();

		// last user id
		newDB.execSQL("UPDATE Fiszki SET LastUserID=(SELECT LastUserID FROM oldDB.Fiszki)");

		updateHighscores(newDB);

		updateUsers(newDB);

		// Gives an older Repetitions table the Hidden column so that SELECT * yields the eight
		// columns named in the insert. If the column already exists, the ALTER fails and is only
		// logged. This changes the old file itself.
		execSQLSafely(newDB, "ALTER TABLE oldDB.Repetitions ADD COLUMN Hidden boolean NOT NULL DEFAULT 0");
		newDB.execSQL("INSERT OR REPLACE INTO Repetitions(WordID, Days, Date, Correct, Wrong, Iteration, LearnDate, Hidden)" + " SELECT * FROM oldDB.Repetitions");
		newDB.execSQL("INSERT OR REPLACE INTO RepetitionsHistory(Date, RepetitionsMade)" + " SELECT * FROM oldDB.RepetitionsHistory");
		newDB.execSQL("DETACH oldDB");
		newDB.close();
	}

	private void updateUsers(SQLiteDatabase newDB) {
		// Each ALTER adds a newer Users column, defaulting to 0 or NULL, so the explicit column
		// list below can be selected from any older table. Columns that already exist make the
		// ALTER fail, and the failure is logged.
		execSQLSafely(newDB, "ALTER TABLE oldDB.Users ADD COLUMN AutoShare boolean NOT NULL DEFAULT 0");
		execSQLSafely(newDB, "ALTER TABLE oldDB.Users ADD COLUMN AutoShareNotified boolean NOT NULL DEFAULT 0");
		execSQLSafely(newDB, "ALTER TABLE oldDB.Users ADD COLUMN LastAutoShareDate date");
		execSQLSafely(newDB, "ALTER TABLE oldDB.Users ADD COLUMN Access integer NOT NULL DEFAULT 0");
		execSQLSafely(newDB, "ALTER TABLE oldDB.Users ADD COLUMN LearnDeleteWordDialogHidden boolean NOT NULL DEFAULT 0");
		// INSERT OR REPLACE lets the user's rows overwrite any shipped rows that have the same
		// key.
		newDB.execSQL("INSERT OR REPLACE INTO Users(" +
				"UserID, Name, WordsPerDay, Language, Help, Music, Sound, Vibration, TutorialShows, " +
				"LastRepetitionDate, RepetitionsCount, Points, LastLearnAdDate, LastGamesAdDate, AutoShare, " +
				"AutoShareNotified, LastAutoShareDate, Access, LearnDeleteWordDialogHidden) " +
				"SELECT " +
				"UserID, Name, WordsPerDay, Language, Help, Music, Sound, Vibration, TutorialShows, " +
				"LastRepetitionDate, RepetitionsCount, Points, LastLearnAdDate, LastGamesAdDate, AutoShare, " +
				"AutoShareNotified, LastAutoShareDate, Access, LearnDeleteWordDialogHidden " +
				"FROM oldDB.Users");
	}

	private void updateHighscores(SQLiteDatabase newDB) {
		Cursor highscoressCursor = newDB.rawQuery("SELECT * FROM oldDB.Highscores", null);
		// Two or fewer columns marks the oldest format, of which only Game and Score are read. Any
		// wider table is copied as the seven-column layout.
		if (highscoressCursor.getColumnCount() <= 2) {
			String date = CalendarHelper.dateTimeAsString(CalendarHelper.getCurrentDate());
			// Old scores are given to the last active user, stamped with the current date, and
			// marked as not uploaded.
			newDB.execSQL("INSERT OR REPLACE INTO Highscores(Game, UserID, Score, Date, Uploaded)" +
					" SELECT Game, (SELECT LastUserID FROM oldDB.Fiszki), Score, '" + date + "', 0 FROM oldDB.Highscores");
			// Adds one overall entry per user from Users.Points, stored under the ALL filter's
			// highscore name.
			newDB.execSQL("INSERT OR REPLACE INTO Highscores(Game, UserID, Score, Date, Uploaded)" +
					" SELECT '" + ScoreboardManager.GameFilter.ALL.getHighscoreName()
					+ "' AS Game, UserID, Points, '" + date + "', 0 FROM oldDB.Users");
			// Add hashes
			IDBSelect dbSelect = createDBSelect(newDB);
			List<Highscore> allHighscores = dbSelect.getAllHighscores();
			Map<Highscore, HighscoresManager.HighscoreStatus> statusMap = new HashMap<Highscore, HighscoresManager.HighscoreStatus>();
			for (Highscore highscore : allHighscores) {
				highscore.recomputeHash();
				statusMap.put(highscore, HighscoresManager.HighscoreStatus.CHANGED);
			}
			dbSelect.updateHighscores(statusMap);
		} else {
			// we update highscores table
			newDB.execSQL("INSERT OR REPLACE INTO Highscores(HighscoreID, Game, UserID, Score, Date, Uploaded, Hash)" +
					" SELECT * FROM oldDB.Highscores");
		}
		highscoressCursor.close();
	}

	/**
	 * Used for ALTER statements that fail when a column already exists. The SQLException is logged
	 * and execution continues.
	 */
	private void execSQLSafely(SQLiteDatabase newDB, String query) {
		try {
			newDB.execSQL(query);
		} catch (SQLException e) {
			Logger.i("execSQLSafely", "Exception: " + e);
		}
	}

	private void updateVersionInDB(SQLiteDatabase newDB, Integer newDBVersion) {
		// The value is concatenated into the SQL, so a null version becomes DBVersion=null and
		// stores SQL NULL.
		newDB.execSQL("UPDATE Fiszki SET DBVersion=" + newDBVersion);
	}

	private void replaceOldDatabaseWithNew(String oldDBPath, String newDBPath) {
		// The old file is deleted first so the rename can take its name. Neither File call's
		// result is checked.
		new File(oldDBPath).delete();
		new File(newDBPath).renameTo(new File(oldDBPath));
	}

	/**
	 * Copies the database from the assets directory to the appropriate place in the phone
	 */
	private void copyDatabaseFromAssets(String destinationPath) throws IOException {
		// Lets SQLiteOpenHelper create the databases directory and file before the stream below
		// writes over it from the start.
		this.getReadableDatabase();

		InputStream input = null;
		OutputStream output = null;
		try {
			input = context.getAssets().open("fiszki.db");

			output = new FileOutputStream(destinationPath);
			byte[] buffer = new byte[DB_COPY_BUFFER_SIZE];
			int length;
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.flush();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public boolean isDatabaseAvailable() {
		// True only when the installed file opens and its Fiszki version can be read.
		return getOldDBVersion() != null;
	}

	public boolean isDBOpen() {
		return db != null && db.isOpen();
	}

	private boolean open() {
		if (isDBOpen()) {
			return true;
		}

		db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		return db != null;
	}

	/**
	 * Goal: copy the current database version from the assets folder and create it as the main database in the
	 * applications storage (only if there's no database file already there).
	 * 
	 * If the assets version is newer than the current one, all user's data will be restored on the newest
	 * version of the database. This way data from the old-version DB will be safely restored.
	 * 
	 * The new DB version is taken from the one set in the assets directory.
	 */
	public void openDatabase(DBFileBackuper dbBackuper) throws IOException, SQLiteException {
		Integer oldDBVersion = getOldDBVersion();
		Integer newDBVersion = getNewDBVersion();

		// Stays true in both copy branches, so the assets version is written into the freshly
		// copied or migrated file.
		boolean updateVersionInDB = true;

		if (oldDBVersion == null) {
			// Default DB copying to the application's storage. The whole file
			// will be copied.
			copyDatabaseFromAssets(DB_PATH);
			File dbBackup = null;
			try {
				// If no backup file is returned, calling getAbsolutePath throws and the catch
				// makes a second plain copy from assets. Any restore failure ends the same way,
				// and the second copy discards partial migration changes.
				dbBackup = dbBackuper.getBackupedDB(context);
				// updating DB with backup
				updateDatabaseWithAttach(dbBackup.getAbsolutePath(), DB_PATH);
				dbBackup.delete();
				Logger.i("DBHelper", "Restoring db has succeeded");
			} catch (Exception e) {
				Logger.i("DBHelper", "Restoring db from backup has failed with exception: " + e);
				copyDatabaseFromAssets(DB_PATH);
			} finally {
				// The backup file is deleted whether or not restoring worked.
				if (dbBackup != null) {
					dbBackup.delete();
				}
			}
		} else if (newDBVersion != null && newDBVersion > oldDBVersion) {
			// The installed file stays untouched until the temporary copy holds the migrated data;
			// only then are the files swapped.
			copyDatabaseFromAssets(DB_PATH_TEMP);
			updateDatabaseWithAttach(DB_PATH, DB_PATH_TEMP);
			replaceOldDatabaseWithNew(DB_PATH, DB_PATH_TEMP);
		} else {
			// An installed version that is the same or newer, or an unreadable assets version,
			// leaves the file as it is.
			updateVersionInDB = false;
		}

		open();

		if (updateVersionInDB) {
			updateVersionInDB(db, newDBVersion);
		}
	}

	@Override
	public void close() {
		// Closes this class's own handle and clears the cached DBSelect so the next getDBSelect
		// rebuilds it. The helper then closes the connection opened by getReadableDatabase.
		if (isDBOpen()) {
			db.close();
		}
		dbSelect = null;

		super.close();
	}

	public IDBSelect getDBSelect() {
		// A new DBSelect is made when open() reports failure or none is cached, as after close();
		// otherwise the cached one is returned.
		if (!open() || dbSelect == null) {
			dbSelect = createDBSelect(db);
		}

		return dbSelect;
	}

	private IDBSelect createDBSelect(SQLiteDatabase db) {
		return new DBSelect(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase mDataBase, int oldVersion, int newVersion) {

	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// Keeps all data in the single .db file rather than in a separate write-ahead log, so the
		// whole-file copy, delete and rename above see all of it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			db.disableWriteAheadLogging();
		}
	}
}
