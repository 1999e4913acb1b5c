/*
 * Stores waypoints and track points in two SQLite tables through a SQLiteOpenHelper. Every static
 * accessor builds a fresh helper on the application context and opens the database. It closes the
 * database, and any cursor, through try-with-resources before returning, so no connection is held
 * between calls. A current column splits the rows between the two sets, bound through SetArgs, and
 * reads return rows in id order, which is insertion order.
 */
package norvolin.handygps;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's stored waypoints and track log points. Each row belongs to the current set
 * (current = 1) or to the reference set (current = 0), as the boolean bCurrent of each call.
 */
public class Database extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "HandyGPS.db";
	static final int DATABASE_VERSION = 1;

	Database(Context context) {
		// Passing the application context means the helper never holds the caller's Activity.
		// onCreate runs the first time the file is opened.
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE waypoints (id INTEGER PRIMARY KEY AUTOINCREMENT, current INTEGER NOT NULL, "
				+ "name TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '', symbol TEXT NOT NULL DEFAULT '', "
				+ "forward TEXT NOT NULL DEFAULT '', lat REAL, lon REAL, alt REAL, time INTEGER)");
		db.execSQL("CREATE TABLE tracklog (id INTEGER PRIMARY KEY AUTOINCREMENT, current INTEGER NOT NULL, "
				+ "lat REAL, lon REAL, alt REAL, joined INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int nOldVersion, int nNewVersion) {
		// there is only the first version
	}

	/**
	 * Selection arguments are strings, so the flag becomes "1" or "0" to match the integer current
	 * column.
	 */
	static String[] SetArgs(boolean bCurrent) {
		return new String[] { bCurrent ? "1" : "0" };
	}

	static int Count(Context context, String sTable, boolean bCurrent) {
		try (SQLiteDatabase db = new Database(context).getReadableDatabase()) {
			// The table name goes into the query directly, so only the fixed names passed by the
			// wrappers below reach it. The long count is narrowed to int.
			return (int)DatabaseUtils.queryNumEntries(db, sTable, "current=?", SetArgs(bCurrent));
		}
	}

	static void DeleteAll(Context context, String sTable, boolean bCurrent) {
		try (SQLiteDatabase db = new Database(context).getWritableDatabase()) {
			db.delete(sTable, "current=?", SetArgs(bCurrent));
		}
	}

	public static int getWaypointCount(Context context, boolean bCurrent) {
		return Count(context, "waypoints", bCurrent);
	}

	public static ArrayList<Waypoint> getAllWaypoints(Context context, boolean bCurrent) {
		ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
		try (SQLiteDatabase db = new Database(context).getReadableDatabase();
				Cursor c = db.rawQuery("SELECT name, description, symbol, forward, lat, lon, alt, time FROM waypoints WHERE current=? ORDER BY id", SetArgs(bCurrent))) {
			while (c.moveToNext()) {
				Waypoint wpt = new Waypoint();
				wpt.sName = c.getString(0);
				wpt.sDesc = c.getString(1);
				wpt.sSymbol = c.getString(2);
				wpt.sForward = c.getString(3);
				wpt.dLatWGS84 = c.getDouble(4);
				wpt.dLonWGS84 = c.getDouble(5);
				wpt.dAlt = c.getDouble(6);
				// Column indices follow the order of the SELECT list, so a column added there must
				// shift these numbers.
				wpt.nTime = c.getLong(7);
				waypoints.add(wpt);
			}
		}
		return waypoints;
	}

	public static int getTracklogPointCount(Context context, boolean bCurrent) {
		return Count(context, "tracklog", bCurrent);
	}

	/**
	 * The points of one set in the order recorded.
	 */
	public static ArrayList<TracklogPoint> getAllTracklogPoints(Context context, boolean bCurrent) {
		ArrayList<TracklogPoint> points = new ArrayList<TracklogPoint>();
		try (SQLiteDatabase db = new Database(context).getReadableDatabase();
				Cursor c = db.rawQuery("SELECT lat, lon, alt, joined FROM tracklog WHERE current=? ORDER BY id", SetArgs(bCurrent))) {
			while (c.moveToNext()) {
				TracklogPoint tp = new TracklogPoint();
				tp.dLatWGS84 = c.getDouble(0);
				tp.dLonWGS84 = c.getDouble(1);
				tp.dAlt = c.getDouble(2);
				// joined is stored as an integer, and any non-zero value reads as true.
				tp.bJoin = c.getInt(3) != 0;
				points.add(tp);
			}
		}
		return points;
	}

	public static void deleteAllWaypoints(Context context, boolean bCurrent) {
		DeleteAll(context, "waypoints", bCurrent);
	}

	public static void deleteAllTracklogPoints(Context context, boolean bCurrent) {
		DeleteAll(context, "tracklog", bCurrent);
	}
}
