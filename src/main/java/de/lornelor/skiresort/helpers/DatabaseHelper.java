/*
 * Opens the app's SQLite database through ORMLite and keeps its schema equal to the model classes
 * in TABLES. The open helper calls onCreate on a fresh install and onUpgrade whenever
 * DATABASE_VERSION is above the stored version. onUpgrade ignores which versions are involved and
 * rebuilds everything through onCreate.
 */
package de.lornelor.skiresort.helpers;

import java.sql.SQLException;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.lornelor.skiresort.model.Einstiegspunkt;
import de.lornelor.skiresort.model.Event;
import de.lornelor.skiresort.model.Ferienregion;
import de.lornelor.skiresort.model.Kontinent;
import de.lornelor.skiresort.model.Land;
import de.lornelor.skiresort.model.Livestream;
import de.lornelor.skiresort.model.Region;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.Unterkunft;
import de.lornelor.skiresort.model.Webcam;
import de.lornelor.skiresort.model.Wetter;

/**
 * Opens the app's database and creates its tables. An upgrade drops and recreates every table;
 * the next sync fills them again.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "skiresort.db";
	/**
	 * Raising this number is what makes installed databases run onUpgrade, e.g. a device at 129
	 * opening with 130. A class added to TABLES needs a raise, or existing installs never get its
	 * table.
	 */
	private static final int DATABASE_VERSION = 130;

	/**
	 * Both create and drop walk this array, so every persisted model belongs here exactly once.
	 */
	private static final Class<?>[] TABLES = { Resort.class, Einstiegspunkt.class, Event.class, Livestream.class,
			Unterkunft.class, Webcam.class, Wetter.class, Kontinent.class, Land.class, Region.class, Ferienregion.class };

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			for (Class<?> c : TABLES) {
				TableUtils.createTable(connectionSource, c);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Can't create database", e);
			// Rethrown unchecked, so opening the database fails instead of going on with a partial
			// schema.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> c : TABLES) {
				// The true makes ORMLite ignore drop errors, such as a table the stored schema
				// never had.
				TableUtils.dropTable(connectionSource, c, true);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Can't drop tables", e);
			throw new RuntimeException(e);
		}
		onCreate(db, connectionSource);
	}
}
