package de.brineria.sat.backend.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonReader;
import android.util.JsonToken;

import de.brineria.sat.App;
import de.brineria.sat.backend.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataReader {
	
	/**
	 * Reads JSON-formatted SAT-data from a file into the DB
	 * @param f JSON-File
	 * @param type type of objects to read (0 = actors, 1 = stages, 2 = events)
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static void readJson(File f, int type) throws UnsupportedEncodingException, IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(f),"UTF-8"));
		SQLiteDatabase db = new SATDBOpenHelper(App.context).getWritableDatabase();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("data")) {
				reader.beginArray();
				while (reader.hasNext()) {
					// Type must be 0, 1 or 2; each pass relies on the read method consuming
					// exactly one array element, otherwise hasNext() never changes.
					switch (type) {
					case 0:
						readActor(reader, db);
						break;
					case 1:
						readStage(reader, db);
						break;
					case 2:
						readEvent(reader, db);
					}
				}
				reader.endArray();
			} else {
				// Top-level keys other than "data" are ignored.
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
		db.close();
	}

	/**
	 * Reads an Actor from JSON into the DB
	 * @param reader JsonReader for reading
	 * @param db SQLiteDatabase for writing
	 * @throws IOException
	 */
	protected static void readActor(JsonReader reader, SQLiteDatabase db) throws IOException {
		//the data from the JSON-Object must be collected before writing in the DB
		//e.g. the ID and deletion-state must be known to decide wether update or delete
		ContentValues values = new ContentValues();
		// Stays -1 if the object has no "id", so the lookup below matches serverid -1.
		int serverid = -1;
		int deleted = -1;
		String name = "";
		ArrayList<String[]> www = new ArrayList<String[]>();
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("id")) {
				serverid = reader.nextInt();
				values.put("serverid", serverid);
			} else if (name.equals("deleted")) {
				deleted = reader.nextInt();
			} else if (name.equals("title")) {
				values.put("name", reader.nextString());
			} else if (name.equals("teaser")) {
				values.put("description", reader.nextString());
			} else if (name.equals("last_modified")) {
				int lm = reader.nextInt();
				values.put("lastmodified", lm);
				updateTimeStamp(lm);
			} else if (name.equals("picture")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
				} else {
					// Each picture object overwrites the same columns, so the last entry in the
					// array wins.
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals("preview")) {
								values.put("picturethumburl", reader.nextString());
							} else if (name.equals("url")) {
								values.put("pictureurl", reader.nextString());
							} else reader.skipValue();
						}
						reader.endObject();
					}
					reader.endArray();
				}
			} else if (name.equals("www")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
				} else {
					reader.beginArray();
					while (reader.hasNext()) {
						String url=null, title=null;
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals("www")) {
								url = reader.nextString();
							} else if (name.equals("title")) {
								if (reader.peek() == JsonToken.NULL) {
									title = null;
									reader.nextNull();
								} else title = reader.nextString();
							} else reader.skipValue();
						}
						reader.endObject();
						String[] curwww = {url, title};
						www.add(curwww);
					}
					reader.endArray();
				}
			} else reader.skipValue();
		}
		reader.endObject();
		
		// Only an explicit 0 keeps the record; any other value, including -1 when "deleted" is
		// absent, deletes it locally.
		if (deleted == 0) {
			//new entry or update
			long aid;
			Cursor c = db.query("actors", null, "serverid="+serverid, null, null, null, null);
			if (c.moveToFirst()) {
				//update
				aid = c.getLong(c.getColumnIndex("_id"));
				// The links are wiped and rebuilt below, so the server's www list replaces the
				// local one instead of merging with it.
				db.update("actors", values, "_id="+aid, null);
				//delete actorlinks to recreate them
				db.delete("actorlinks", "actorid="+aid, null);
			} else {
				//insert new entry
				aid = db.insert("actors", null, values);
			}
			c.close();
			
			//insert new actorlinks
			for (String[] curWWW : www) {
				ContentValues cval = new ContentValues();
				cval.put("actorid", aid);
				if (curWWW[0].contains("://")) cval.put("url", curWWW[0]);
				else cval.put("url", "http://"+curWWW[0]);
				// Without a title the link name is the URL exactly as sent, without the added
				// scheme.
				if (curWWW[1] == null) cval.put("name", curWWW[0]);
				else cval.put("name", curWWW[1]);
				db.insert("actorlinks", null, cval);
			}
		} else {
			//delete in local database
			Cursor c = db.query("actors", null, "serverid="+serverid, null, null, null, null);
			if (c.moveToFirst()) {
				//entry found
				long aid = c.getLong(c.getColumnIndex("_id"));
				//delete actor
				db.delete("actors", "_id="+aid, null);
				//delete actorlinks
				db.delete("actorlinks", "actorid="+aid, null);
			}
			c.close();
		}
	}
	
	/**
	 * check timestamp and update it if newer than the old
	 * @param lm new timestamp
	 */
	protected static void updateTimeStamp(int lm) {
		SharedPreferences pref = App.context.getSharedPreferences(Config.prefFile, Context.MODE_PRIVATE);
		int storedTimeStamp = pref.getInt(Config.prefLastTimeStampJson, -1);
		// Keeps the newest last_modified seen across all types; the default -1 lets the first
		// value of 0 or more be stored. With 1000 stored, 900 is ignored and 1200 replaces it.
		if (lm > storedTimeStamp)
			pref.edit().putInt(Config.prefLastTimeStampJson, lm).commit();
	}
	
	/**
	 * Reads a Stage from JSON into the DB
	 * @param reader JsonReader for reading
	 * @param db SQLiteDatabase for writing
	 * @throws IOException
	 */
	protected static void readStage(JsonReader reader, SQLiteDatabase db) throws IOException {
		
		//the data from the JSON-Object must be collected before writing in the DB
		//e.g. the ID and deletion-state must be known to decide wether update or delete
		ContentValues values = new ContentValues();
		int deleted = -1;
		int serverid = -1;
		String name = "";
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("id")) {
				serverid = reader.nextInt();
				values.put("serverid", serverid);
			} else if (name.equals("deleted")) {
				deleted = reader.nextInt();
			} else if (name.equals("title")) {
				values.put("title", reader.nextString());
			} else if (name.equals("teaser")) {
				values.put("description", reader.nextString());
			} else if (name.equals("last_modified")) {
				int lm = reader.nextInt();
				values.put("lastmodified", lm);
				updateTimeStamp(lm);
			} else if (name.equals("geometry")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
				} else {
					// As with pictures, the last geometry entry wins; y goes to latitude and x to
					// longitude, stored as the text read.
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals("y")) {
								values.put("latitude", reader.nextString());
							} else if (name.equals("x")) {
								values.put("longitude", reader.nextString());
							} else reader.skipValue();
						}
						reader.endObject();
					}
					reader.endArray();
				}
			} else if (name.equals("category")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
				} else { 
					reader.beginArray();
					// Only the title of the last category in the array is stored.
					while (reader.hasNext()) {
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals("title")) {
								values.put("category", reader.nextString());
							} else reader.skipValue();
						}
						reader.endObject();
					}
					reader.endArray();
				}
			} else reader.skipValue();
		}
		reader.endObject();
		
		if (deleted == 0) {
			//new entry or update
			Cursor c = db.query("stages", null, "serverid="+serverid, null, null, null, null);
			if (c.moveToFirst()) {
				//update
				long sid = c.getLong(c.getColumnIndex("_id"));
				db.update("stages", values, "_id="+sid, null);
			} else {
				//insert new entry
				db.insert("stages", null, values);
			}
			c.close();
		} else {
			//delete in local database
			Cursor c = db.query("stages", null, "serverid="+serverid, null, null, null, null);
			if (c.moveToFirst()) {
				//entry found
				long sid = c.getLong(c.getColumnIndex("_id"));
				//delete
				db.delete("stages", "_id="+sid, null);
			}
			c.close();
		}
	}
	
	/**
	 * Reads an Event from JSON into the DB
	 * @param reader JsonReader for reading
	 * @param db SQLiteDatabase for writing
	 * @throws IOException
	 */
	protected static void readEvent(JsonReader reader, SQLiteDatabase db) throws IOException {
		
		//the data from the JSON-Object must be collected before writing in the DB
		//e.g. the ID and deletion-state must be known to decide wether update or delete
		ContentValues values = new ContentValues();
		int deleted = -1;
		int serverid = -1;
		String name = "";
		ArrayList<Integer> actors = new ArrayList<Integer>();
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("id")) {
				serverid = reader.nextInt();
				values.put("serverid", serverid);
			} else if (name.equals("deleted")) {
				deleted = reader.nextInt();
			} else if (name.equals("title")) {
				values.put("title", reader.nextString());
			} else if (name.equals("teaser")) {
				values.put("teaser", reader.nextString());
			} else if (name.equals("content")) {
				values.put("description", reader.nextString());
			} else if (name.equals("last_modified")) {
				int lm = reader.nextInt();
				values.put("lastmodified", lm);
				updateTimeStamp(lm);
			} else if (name.equals("event_startdate")) {
				values.put("startdate", reader.nextInt());
			} else if (name.equals("event_enddate")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
				} else {
					values.put("enddate", reader.nextInt());
				}
			} else if (name.equals("event_starttime")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
				} else {
					values.put("starttime", reader.nextString());
				}
			} else if (name.equals("event_endtime")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
				} else {
					values.put("endtime", reader.nextString());
				}
			} else if (name.equals("picture")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
				} else {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals("preview")) {
								values.put("picturethumburl", reader.nextString());
							} else if (name.equals("url")) {
								values.put("pictureurl", reader.nextString());
							} else reader.skipValue();
						}
						reader.endObject();
					}
					reader.endArray();
				}
			} else if (name.equals("location")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
				} else {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals("id")) {
								// Stages must already be imported so the server id can be mapped
								// to the local _id; without a match stageid is left unset.
								Cursor c = db.query("stages", null, "serverid="+reader.nextInt(), null, null, null, null);
								if (c.moveToFirst()) {
									values.put("stageid", c.getInt(c.getColumnIndex("_id")));
								}
								c.close();
							} else reader.skipValue();
						}
						reader.endObject();
					}
					reader.endArray();
				}
			} else if (name.equals("actor")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
				} else {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals("id")) {
								actors.add(reader.nextInt());
							} else reader.skipValue();
						}
						reader.endObject();
					}
					reader.endArray();
				}
			} else reader.skipValue();
		}
		reader.endObject();
		
		if (deleted == 0) {
			//new entry or update
			long eid;
			Cursor c = db.query("events", null, "serverid="+serverid, null, null, null, null);
			if (c.moveToFirst()) {
				//update
				eid = c.getLong(c.getColumnIndex("_id"));
				db.update("events", values, "_id="+eid, null);
				//delete old eventactor to recreate them
				db.delete("eventactor", "eventid="+eid, null);
			} else {
				//insert new entry
				eid = db.insert("events", null, values);
			}
			c.close();
			
			//insert new eventactors
			for (Integer curActor : actors) {
				ContentValues cval = new ContentValues();
				cval.put("eventid", eid);
				//find local actor-id to save
				c = db.query("actors", null, "serverid="+curActor, null, null, null, null);
				if (c.moveToFirst()) {
					cval.put("actorid", c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				db.insert("eventactor", null, cval);
			}
		} else {
			//delete in local database
			Cursor c = db.query("events", null, "serverid="+serverid, null, null, null, null);
			if (c.moveToFirst()) {
				//entry found
				long eid = c.getLong(c.getColumnIndex("_id"));
				//delete event
				db.delete("events", "_id="+eid, null);
				//delete eventactors
				db.delete("eventactor", "eventid="+eid, null);
			}
			c.close();
		}
	}
	
	
	/**
	 * Reads News-Data from XML into the DB
	 * @param f XML-file
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static void readNews(File f) throws XmlPullParserException, IOException {
		SQLiteDatabase db = new SATDBOpenHelper(App.context).getWritableDatabase();
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		FileInputStream in = new FileInputStream(f);
		parser.setInput(in, "UTF-8");
		// Moves onto the root start tag so the loop walks its children instead of skipping the
		// root as one element.
		parser.nextTag();
		while (parser.next()!=XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				// Any other element is skipped whole, so items must sit directly under the root to
				// be found.
				if (parser.getName().equals("brainCMSArticle_item")) {
					readNewsArticle(parser, db);
				} else skip(parser);
			}
		}
		in.close();
		db.close();
	}
	
	/**
	 * Reads a News-Article from XML into the DB
	 * @param parser XmlPullParser for reading
	 * @param db SQLiteDatabase for writing
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static void readNewsArticle(XmlPullParser parser, SQLiteDatabase db) throws XmlPullParserException, IOException {
		ContentValues values = new ContentValues();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
        	if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("brainCMSArticle_item")) {
        		//write article
        		db.insert("news", null, values);
        		break;  
        	}
        	
        	if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        	String name = parser.getName();
            if (name.equals("id")) {
				String serverid = readText(parser);
				// News server ids are kept as text, so the lookup binds the value instead of
				// building the clause.
				Cursor c = db.query("news", null, "serverid=?", new String[] {serverid}, null, null, null);
    			// Articles are insert-only: an id already in the table skips the whole item, so
    			// changed articles are never updated. Fields read before the id are discarded with
    			// it.
    			if (c.moveToFirst()) {
    				//everything is already imported -> no further parsing needed
    				//skip to next article
    				while (parser.next() != XmlPullParser.END_DOCUMENT) {
    					 if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("brainCMSArticle_item")) {
    		        		 //skip
    		        		 break;  
    		        	}
    				}
    				// The parser now sits on the item's END_TAG, so readNews resumes with the next
    				// item.
    				c.close();
    				break;
    			}
    			c.close();
				values.put("serverid", serverid);
			} else if (name.equals("title")) {
				values.put("title", readText(parser));
			} else if (name.equals("simple_text")) {
				values.put("description", readText(parser));
			} else if (name.equals("listimage")) {
				values.put("picturethumburl", readNewsThumbUrl(parser));
			} else if (name.equals("unix_insertdate")) {
				// An empty or non-numeric date throws NumberFormatException and ends the import.
				values.put("date", Integer.parseInt(readText(parser)));
			} else skip(parser);
        }
	}
	
	/**
	 * Reads a News-Thumbnail-Url from XML for a News-Article
	 * @param parser XmlPullParser for reading
	 * @return url
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static String readNewsThumbUrl(XmlPullParser parser) throws XmlPullParserException, IOException {
		String base = "";
		String path = "";
		String file = "";
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("listimage")) {
				//build url
				return ""+base+path+file;
			}
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("media_url")) {
				base = readText(parser);
			} else if (name.equals("path")) {
				path = readText(parser);
			} else if (name.equals("src")) {
				file = readText(parser);
			} else skip(parser);
		}
		//build url
		return ""+base+path+file;
	}
	
	/**
	 * Reads text from a XML-tag
	 * @param parser XmlPullParser for reading
	 * @return tag's value
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// Either branch leaves the parser on the element's END_TAG; an empty element yields "".
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
	
	/**
	 * Skips a XML-tag
	 * @param parser XmlPullParser for reading
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Must start on a START_TAG so the depth count begins at the element being skipped.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		// Counts nested tags until the matching end tag, e.g. for <a><b/></a> depth goes 1, 2, 1,
		// 0; the parser stops on </a>.
		while (depth != 0) {
			switch(parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
