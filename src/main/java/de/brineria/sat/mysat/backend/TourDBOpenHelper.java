/*
 * Defines the SQLite database "tourDB" with three tables: tours, GPS points and POIs. Points and
 * POIs refer to a tour through a tourid column. The column name constants are public so that
 * queries elsewhere use the same strings. SQLiteOpenHelper calls onCreate the first time the file
 * is opened, and onUpgrade when the stored version is lower than DATABASE_VERSION. Upgrading drops
 * all three tables and creates them again, discarding every stored row.
 */
package de.brineria.sat.mysat.backend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TourDBOpenHelper extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "tourDB";
	/**
	 * Raising this number runs onUpgrade on existing installs, which empties every table.
	 */
	private static final int DATABASE_VERSION = 4;
	
	public static final String TOUR_TABLE_NAME = "tours";
	public static final String TOUR_TABLE_COL_NAME = "name";
	public static final String TOUR_TABLE_COL_USER = "user";
	public static final String TOUR_TABLE_COL_STATUS = "status";
	public static final String TOUR_TABLE_COL_DATE = "date";
	public static final String TOUR_TABLE_COL_DURATION = "duration";
	public static final String TOUR_TABLE_COL_DISTANCE = "distance";
	public static final String TOUR_TABLE_COL_INTRASHBIN = "intrashbin";
	public static final String TOUR_TABLE_COL_UPLOADED = "uploaded";
	public static final String TOUR_TABLE_COL_SERVERID = "serverid";
	public static final String TOUR_TABLE_COL_COMPETITION = "competition";
	/**
	 * Duration and distance are declared TEXT, so SQLite's TEXT affinity stores the numbers
	 * written to them as text; Cursor.getLong and getInt convert them back when read.
	 */
	private static final String TOUR_TABLE_CREATE = 
								"CREATE TABLE " + TOUR_TABLE_NAME + 
									" (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
									TOUR_TABLE_COL_NAME + " TEXT, " +
									TOUR_TABLE_COL_USER + " TEXT, " +
									TOUR_TABLE_COL_STATUS + " INTEGER, " +
									TOUR_TABLE_COL_DATE + " DATE, " +
									TOUR_TABLE_COL_DURATION + " TEXT, " +
									TOUR_TABLE_COL_DISTANCE + " TEXT, " +
									TOUR_TABLE_COL_INTRASHBIN + " TEXT, " +
									TOUR_TABLE_COL_UPLOADED + " BOOLEAN, " +
									TOUR_TABLE_COL_SERVERID + " TEXT, " +
									TOUR_TABLE_COL_COMPETITION + " BOOLEAN);";
	
	public static final String GPS_TABLE_NAME = "gps";
	public static final String GPS_TABLE_COL_TOURID = "tourid";
	public static final String GPS_TABLE_COL_LONGITUDE = "longitude";
	public static final String GPS_TABLE_COL_LATITUDE = "latitude";
	public static final String GPS_TABLE_COL_DATE = "date";
	/**
	 * Holds one row per recorded fix. tourid has no declared foreign key, so deleting a tour
	 * leaves its points until they are deleted separately, as the trash bin does.
	 */
	private static final String GPS_TABLE_CREATE = 
								"CREATE TABLE " + GPS_TABLE_NAME + 
									" (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
									GPS_TABLE_COL_TOURID + " INTEGER, " +
									GPS_TABLE_COL_LONGITUDE + " REAL, " +
									GPS_TABLE_COL_LATITUDE + " REAL, " +
									GPS_TABLE_COL_DATE + " DATE);";
	
	public static final String POI_TABLE_NAME = "poi";
	public static final String POI_TABLE_COL_ID_IN_TOUR = "idintour";
	public static final String POI_TABLE_COL_TOURID = "tourid";
	
	public static final String POI_TABLE_COL_TYPE = "type";
	public static final String POI_TABLE_COL_FILENAME = "filename";
	public static final String POI_TABLE_COL_DESCRIPTION = "description";
	public static final String POI_TABLE_COL_TITLE = "title";
	public static final String POI_TABLE_COL_CATEGORY = "category";
	public static final String POI_TABLE_COL_KEYWORDS = "keywords";
	public static final String POI_TABLE_COL_AUTHOR = "author";
	public static final String POI_TABLE_COL_LATITUDE = "latitude";
	public static final String POI_TABLE_COL_LONGITUDE = "longitude";
	public static final String POI_TABLE_COL_INTRASHBIN = "intrashbin";
	public static final String POI_TABLE_COL_DATE = "date";
	/**
	 * filename holds the media file path; the trash bin deletes that file before removing the row.
	 */
	private static final String POI_TABLE_CREATE = 
			"CREATE TABLE " + POI_TABLE_NAME + 
			" (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
			POI_TABLE_COL_TOURID + " INTEGER, " +
			POI_TABLE_COL_TYPE + " INTEGER, " +
			POI_TABLE_COL_FILENAME + " TEXT, " +
			POI_TABLE_COL_DESCRIPTION + " TEXT, " +
			POI_TABLE_COL_TITLE + " TEXT, " +
			POI_TABLE_COL_CATEGORY + " TEXT, " +
			POI_TABLE_COL_KEYWORDS + " TEXT, " +
			POI_TABLE_COL_AUTHOR + " TEXT, " +
			POI_TABLE_COL_LONGITUDE + " REAL, " +
			POI_TABLE_COL_LATITUDE + " REAL, " +
			POI_TABLE_COL_INTRASHBIN + " TEXT, " +
			POI_TABLE_COL_ID_IN_TOUR + " INTEGER, " +
			POI_TABLE_COL_DATE + " DATE);";

	
	
	public TourDBOpenHelper(Context context) {
		// A null cursor factory makes queries return the default SQLite cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created.
		db.execSQL(TOUR_TABLE_CREATE);
		db.execSQL(GPS_TABLE_CREATE);
		db.execSQL(POI_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are ignored: every upgrade removes all tours, points and POIs
		// and rebuilds the current schema.
		db.execSQL("DROP TABLE " + TOUR_TABLE_NAME);
		db.execSQL("DROP TABLE " + GPS_TABLE_NAME); 
		db.execSQL("DROP TABLE " + POI_TABLE_NAME);
		
		db.execSQL(TOUR_TABLE_CREATE);
		db.execSQL(GPS_TABLE_CREATE);
		db.execSQL(POI_TABLE_CREATE);
	}

}
