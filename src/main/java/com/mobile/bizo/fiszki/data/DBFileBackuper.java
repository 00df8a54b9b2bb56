package com.mobile.bizo.fiszki.data;

import android.content.Context;

import java.io.File;

/**
 * Backup hooks for the database file. This implementation performs no backup and provides no backup file.
 */
public class DBFileBackuper {
	/**
	 * Private constructor: the only instance comes from getInstance.
	 */
	private DBFileBackuper() {
	}

	public static DBFileBackuper getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * @return always false, no backup is made
	 */
	public boolean backup(Context context) {
		return false;
	}

	/**
	 * @return always null, no backup is available
	 */
	public File getBackupedDB(Context context) {
		return null;
	}

	/**
	 * The instance is created on the first getInstance call, and class initialization makes that
	 * thread-safe.
	 */
	private static class Holder {
		private static final DBFileBackuper INSTANCE = new DBFileBackuper();
	}

}
