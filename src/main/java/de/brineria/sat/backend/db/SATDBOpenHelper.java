/*
 * Defines the SQLite schema for the local store of events, stages, actors, actor links,
 * event-actor pairs and news, and creates, rebuilds and empties it through Android's
 * SQLiteOpenHelper. The public name constants let other code query the same tables and columns
 * that the CREATE strings define. The framework calls onCreate when the database file does not yet
 * exist and onUpgrade when the stored version differs from DATABASE_VERSION. onUpgrade discards
 * every table and recreates it, so no rows survive a version change, while clearDB keeps the
 * tables and removes only their rows.
 */
package de.brineria.sat.backend.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SATDBOpenHelper extends SQLiteOpenHelper
{
	public static final String EVENT_TABLE_NAME = "events";
	public static final String STAGE_TABLE_NAME = "stages";
	public static final String ACTOR_TABLE_NAME = "actors";
	public static final String ACTOR_LINKS_TABLE_NAME = "actorlinks";
	public static final String EVENT_ACTOR_TABLE_NAME = "eventactor";
	public static final String NEWS_TABLE_NAME = "news";

	/**
	 * Column name constants must match the names written literally in the CREATE strings below;
	 * renaming one without editing the matching CREATE string makes queries refer to a column that
	 * does not exist.
	 */
	public static final String EVENT_TABLE_COL_TITLE = "title";
	public static final String EVENT_TABLE_COL_START_TIME = "starttime";
	public static final String EVENT_TABLE_COL_END_TIME = "endtime";
	public static final String EVENT_TABLE_COL_TEASER = "teaser";
	public static final String EVENT_TABLE_COL_DESCRIPTION = "description";
	public static final String EVENT_TABLE_COL_START_DATE = "startdate";
	public static final String EVENT_TABLE_COL_PICTURE_URL = "pictureurl";
	public static final String EVENT_TABLE_COL_PICTURE_SD_URI = "picturesduri";
	public static final String EVENT_TABLE_COL_PICTURE_THUMB_SD_URI = "picturethumbsduri";
	public static final String EVENT_TABLE_COL_PICTURE_THUMB_URL = "picturethumburl";
	public static final String EVENT_TABLE_COL_END_DATE = "enddate";
	public static final String EVENT_TABLE_COL_STAGE_ID = "stageid";
	public static final String EVENT_TABLE_COL_SERVER_ID = "serverid";
	public static final String EVENT_TABLE_COL_LAST_MODIFIED = "lastmodified";
	public static final String EVENT_TABLE_COL_FAVORITE = "favorite";
	
	public static final String STAGE_TABLE_COL_TITLE = "title";
	public static final String STAGE_TABLE_COL_LATITUDE = "latitude";
	public static final String STAGE_TABLE_COL_LONGITUDE = "longitude";
	public static final String STAGE_TABLE_COL_DESCRIPTION = "description";
	public static final String STAGE_TABLE_COL_CATEGORY = "category";
	public static final String STAGE_TABLE_COL_SERVER_ID = "serverid";
	public static final String STAGE_TABLE_COL_LAST_MODIFIED = "lastmodified";
	
	public static final String ACTOR_TABLE_COL_NAME = "name";
	public static final String ACTOR_TABLE_COL_DESCRIPTION = "description";
	public static final String ACTOR_TABLE_COL_PICTURE_URL = "pictureurl";
	public static final String ACTOR_TABLE_COL_PICTURE_SD_URI = "picturesduri";
	public static final String ACTOR_TABLE_COL_PICTURE_THUMB_URL = "picturethumburl";
	public static final String ACTOR_TABLE_COL_PICTURE_THUMB_SD_URI = "picturethumbsduri";
	public static final String ACTOR_TABLE_COL_SERVER_ID = "serverid";
	public static final String ACTOR_TABLE_COL_LAST_MODIFIED = "lastmodified";
	
	public static final String ACTOR_LINKS_TABLE_COL_NAME = "name";
	public static final String ACTOR_LINKS_TABLE_COL_URL = "url";
	public static final String ACTOR_LINKS_TABLE_COL_ACTOR_ID = "actorid";

	public static final String EVENT_ACTOR_TABLE_COL_ACTOR_ID="actorid";
	public static final String EVENT_ACTOR_TABLE_COL_EVENT_ID="eventid";
	
	public static final String NEWS_TABLE_COL_TITLE="title";
	public static final String NEWS_TABLE_COL_DESCRIPTION="description";
	public static final String NEWS_TABLE_COL_DATE="date";
	public static final String NEWS_TABLE_COL_PICTURE_THUMB_URL = "picturethumburl";
	public static final String NEWS_TABLE_COL_PICTURE_THUMB_SD_URI = "picturethumbsduri";
	public static final String NEWS_TABLE_COL_SERVER_ID = "serverid";
	
	private static final String DATABASE_NAME = "satDB";
	/**
	 * Raising this number makes the framework call onUpgrade on devices holding an older database,
	 * which wipes all stored rows, including the favorite flags.
	 */
	private static final int DATABASE_VERSION = 13;
	
	/**
	 * Every table has an _id INTEGER primary key, the column name Android's cursor adapters
	 * expect, and AUTOINCREMENT keeps SQLite from reusing the id of a deleted row. SQLite gives
	 * the declared type STRING numeric affinity, so a time such as "1930" is stored as a number
	 * while "19:30" stays text.
	 */
	private static final String EVENT_TABLE_CREATE = "CREATE TABLE "+EVENT_TABLE_NAME+" (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, title TEXT, teaser TEXT, description TEXT, startdate INTEGER, enddate INTEGER, starttime STRING, endtime STRING, stageid INTEGER, pictureurl TEXT, picturethumburl TEXT, picturesduri TEXT, picturethumbsduri TEXT, serverid INTEGER, lastmodified INTEGER, favorite BOOLEAN);";
	private static final String STAGE_TABLE_CREATE = "CREATE TABLE "+STAGE_TABLE_NAME+" (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, title TEXT, description TEXT, latitude REAL, longitude REAL, category TEXT, serverid INTEGER, lastmodified INTEGER);";
	private static final String ACTOR_TABLE_CREATE = "CREATE TABLE "+ACTOR_TABLE_NAME+" (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, name TEXT, description TEXT, pictureurl TEXT, picturethumburl TEXT, picturesduri TEXT, picturethumbsduri TEXT, serverid INTEGER, lastmodified INTEGER);";
	private static final String ACTOR_LINKS_TABLE_CREATE = "CREATE TABLE "+ACTOR_LINKS_TABLE_NAME+" (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, name TEXT, url TEXT, actorid INTEGER);";
	/**
	 * Join table holding one actorid and eventid pair per row; no UNIQUE or foreign key constraint
	 * is declared, so the database itself rejects neither duplicate pairs nor ids without a
	 * matching row.
	 */
	private static final String EVENT_ACTOR_TABLE_CREATE = "CREATE TABLE "+EVENT_ACTOR_TABLE_NAME+" (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, actorid INTEGER, eventid INTEGER);";
	/**
	 * Unlike the other tables, news stores serverid as TEXT and has no lastmodified column.
	 */
	private static final String NEWS_TABLE_CREATE = "CREATE TABLE "+NEWS_TABLE_NAME+" (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, title TEXT, date INTEGER, description TEXT, picturethumburl TEXT, picturethumbsduri TEXT, serverid TEXT);";
	
	/**
	 * A null cursor factory gives default cursors; the file is opened only on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public SATDBOpenHelper(Context context)
	{
		super(context, DATABASE_NAME,null,DATABASE_VERSION);
	}

	/**
	 * The order of these statements does not matter because no table references another through a
	 * constraint.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(EVENT_TABLE_CREATE);
		db.execSQL(STAGE_TABLE_CREATE);
		db.execSQL(ACTOR_TABLE_CREATE);
		db.execSQL(ACTOR_LINKS_TABLE_CREATE);
		db.execSQL(EVENT_ACTOR_TABLE_CREATE);
		db.execSQL(NEWS_TABLE_CREATE);
	}

	/**
	 * Ignores oldVersion and newVersion and rebuilds every table from scratch, so any upgrade,
	 * e.g. from 12 to 13, loses all stored data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// DROP TABLE without IF EXISTS throws when the table is missing, which would end the
		// upgrade before the later tables are rebuilt.
		db.execSQL("DROP TABLE "+EVENT_TABLE_NAME);
		db.execSQL(EVENT_TABLE_CREATE);
		db.execSQL("DROP TABLE "+STAGE_TABLE_NAME);
		db.execSQL(STAGE_TABLE_CREATE);
		db.execSQL("DROP TABLE "+ACTOR_TABLE_NAME);
		db.execSQL(ACTOR_TABLE_CREATE);
		db.execSQL("DROP TABLE "+ACTOR_LINKS_TABLE_NAME);
		db.execSQL(ACTOR_LINKS_TABLE_CREATE);
		db.execSQL("DROP TABLE "+EVENT_ACTOR_TABLE_NAME);
		db.execSQL(EVENT_ACTOR_TABLE_CREATE);
		// Only the news drop has its failure swallowed, so the news table is still created when
		// the old database did not contain it.
		try
		{
			db.execSQL("DROP TABLE "+NEWS_TABLE_NAME);
		} catch (Exception e) { }
		db.execSQL(NEWS_TABLE_CREATE);
	}
	
	/**
	 * Deletes every row of every table but keeps the schema; the AUTOINCREMENT counters are not
	 * reset, so new rows get ids above the removed ones.
	 */
	public void clearDB()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(EVENT_TABLE_NAME, null, null);
		db.delete(STAGE_TABLE_NAME, null, null);
		db.delete(ACTOR_TABLE_NAME, null, null);
		db.delete(ACTOR_LINKS_TABLE_NAME, null, null);
		db.delete(EVENT_ACTOR_TABLE_NAME, null, null);
		db.delete(NEWS_TABLE_NAME, null, null);
		// Closing ends the connection held by this helper; the next getReadableDatabase or
		// getWritableDatabase call opens it again.
		db.close();
	}

}
