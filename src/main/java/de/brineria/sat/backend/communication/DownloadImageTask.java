package de.brineria.sat.backend.communication;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import de.brineria.sat.App;
import de.brineria.sat.backend.db.ActorProvider;
import de.brineria.sat.backend.db.EventProvider;
import de.brineria.sat.backend.db.NewsProvider;
import de.brineria.sat.backend.db.SATDBOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Used to download the thumbnail of an actor, an event or a news item to a file.
 *
 * The images are downloaded from the cloud and stored to an external file.
 * The path to the file is stored in the database in addition to the plain URL.
 * After the image has been downloaded a callback is made to {@link ImageDownloadListener#updateImage(String)}
 */
public class DownloadImageTask extends AsyncTask<Void, Void, String>
{
	private final int DOWNLOAD_CHUNK_SIZE = 1024;
	private ImageDownloadListener  listener      = null;
	private int id;
	private String table;

	public DownloadImageTask(ImageDownloadListener listener, String table, int id)
	{
		this.listener = listener;
		this.table = table;
		this.id = id;
	}

	//executed before background task is started on UI thread
	@Override
	protected void onPreExecute()
	{}

	//executed after background task is completed on UI thread
	@Override
	protected void onPostExecute(String path)
	{
		//only if a listener was given
		if(listener != null)
		{
			listener.updateImage(path);
		}
	}

	//executed in background thread
	@Override
	protected String doInBackground(Void... params)
	{

		//the database table to use and the respective thumbnail column depending on the set table parameter in constructor
		Uri contentURI = null;
		String inputDbColumn = null;
		String outputDbColumn = null;
		String outputFilename = null;
		if(this.table.equals("actors"))
		{
			//the download is for actor thumbnail
			contentURI     = ActorProvider.CONTENT_URI;
			inputDbColumn  = "picturethumburl";
			outputDbColumn = "picturethumbsduri";
			outputFilename = "actor_" + this.id + "_thumb";
		}
		else if(this.table.equals("events"))
		{
			//the download is for event thumbnail
			contentURI     = EventProvider.CONTENT_URI;
			inputDbColumn  = "picturethumburl";
			outputDbColumn = "picturethumbsduri";
			outputFilename = "event_" + this.id + "_thumb";
		}
		else if(this.table.equals("news"))
		{
			//the download is for news thumbnail
			contentURI     = NewsProvider.CONTENT_URI;
			inputDbColumn  = "picturethumburl";
			outputDbColumn = "picturethumbsduri";
			outputFilename = "news_" + this.id + "_thumb";
		}

		//variables used through the method
		String inputURL  = null;
		File output = null;
		InputStream inputstream = null;
		OutputStream outputstream = null;
		byte data[];
		int numRead;
		Cursor cursor;
		String thumbURI = null;
		SQLiteDatabase db = new SATDBOpenHelper(App.context).getWritableDatabase();

		//query the picture url of selected actor/event
		cursor = App.context.getContentResolver().query(contentURI, null, "_id=" + this.id, null, null);
		//get the database entry for actor/event
		if (cursor.moveToFirst())
		{
			//get picture url from the thumbnail url column
			inputURL = cursor.getString(cursor.getColumnIndex(inputDbColumn));
			//abort if empty
			if (inputURL == null || inputURL.isEmpty())
			{
				//release cursor and database
				cursor.close();
				db.close();
				return null;
			}

			try
			{
				//create a stream to the empty output file
				inputstream = new URL(inputURL).openStream();
				File root = Environment.getExternalStorageDirectory();
				output = new File(root, outputFilename);
				outputstream = new FileOutputStream(output);
				data = new byte[DOWNLOAD_CHUNK_SIZE];
				while (true)
				{
					//read from stream to data
					numRead = inputstream.read(data, 0, data.length);
					//end of stream
					if (numRead < 0)
					{
						outputstream.close();

						thumbURI = Uri.fromFile(output).toString();

						//store thumb URI to db
						ContentValues updateArgs = new ContentValues();
						updateArgs.put(outputDbColumn, thumbURI);
						App.context.getContentResolver().update(contentURI, updateArgs, "_id=" + this.id, null);

						inputstream.close();
						break;
					}
					//write data to the output file
					outputstream.write(data, 0, numRead);
				}

			}
			catch (MalformedURLException e)
			{
				thumbURI = null;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				thumbURI = null;
				//release the streams left open by the failed read or write
				try
				{
					if (inputstream != null) inputstream.close();
					if (outputstream != null) outputstream.close();
				}
				catch (IOException e2)
				{
				}
			}
		}
		//release cursor and database
		cursor.close();
		db.close();

		return thumbURI;
	}
}
