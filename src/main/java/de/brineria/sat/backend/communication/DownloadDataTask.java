package de.brineria.sat.backend.communication;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import de.brineria.sat.App;
import de.brineria.sat.backend.Config;
import de.brineria.sat.backend.db.DataReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads all data from the cloud and stores it to database.
 */
public class DownloadDataTask extends AsyncTask<Void, Void, Boolean>
{
	private final int DOWNLOAD_CHUNK_SIZE = 1024;
	private static String tempFileNameActors  = "actor.json";
	private static String tempFileNameStages  = "stages.json";
	private static String tempFileNameEvents  = "events.json";
	private static String tempFileNameNews  = "news.xml";
	private DataDownloadListener listener       = null;

	public DownloadDataTask(DataDownloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		//start a progress dialog
		this.listener.startProgressDialog();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		//stop the progress dialog
		this.listener.stopProgressDialog();

		//all downloads successful?
		if(!result)
		{
			//show a dialog to tell downloads have failed
			this.listener.showDownloadError();
		}
	}

	//executed in background thread
	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			//reads the timestamp of latest check for updates
			SharedPreferences settings = App.context.getSharedPreferences(Config.prefFile, 0);
			int lastTimeStamp = settings.getInt(Config.prefLastTimeStampJson, -1);
			String timeStampParam = "";

			//concatenated the timestamp to the URL to load newer entries from cloud
			if(lastTimeStamp > -1)
			{
				timeStampParam = Config.timeStampParam + lastTimeStamp;
			}

			//path to the external directory
			File root = Environment.getExternalStorageDirectory();
			boolean eventsSuccess = true;

			//=== load events ===================================================================
			//create empty output file
			File tempFileEvents = new File(root, tempFileNameEvents);
			//fail if downloads from previous step failed
			eventsSuccess &= downloadJson(new URL(Config.eventUrl + timeStampParam), tempFileEvents);
			if(!eventsSuccess)
			{
				return false;
			}

			//=== load actors ===================================================================
			//create empty output file and load actors
			File tempFileActors = new File(root, tempFileNameActors);
			//fail if downloads from previous step failed
			eventsSuccess &= downloadJson(new URL(Config.actorUrl + timeStampParam), tempFileActors);
			if(!eventsSuccess)
			{
				return false;
			}

			//=== load stages ===================================================================
			//create empty output file and load stages
			File tempFileStages = new File(root, tempFileNameStages);
			//fail if downloads from previous step failed
			eventsSuccess &= downloadJson(new URL(Config.stagesUrl + timeStampParam), tempFileStages);
			if(!eventsSuccess)
			{
				return false;
			}

			//all three JSONs were loaded
			//read the JSONs and insert their contents to tables (0 = actors, 1 = stages, 2 = events)
			DataReader.readJson(tempFileActors, 0);
			DataReader.readJson(tempFileStages, 1);
			DataReader.readJson(tempFileEvents, 2);


			//=== Load rss =====================================================================
			File tempFileNews   = new File(root, tempFileNameNews);
			downloadJson(new URL(Config.newsUrl), tempFileNews);
			DataReader.readNews(tempFileNews);


		} catch (MalformedURLException e)
		{
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return false;
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e)
		{
			e.printStackTrace();
			return false;
		}
		//everything successful
		return true;

	}

	/**
	 * Downloads a file as JSON
	 * @return true on success
	 */
	protected boolean downloadJson(URL url, File tempFile)
	{
		boolean success = false;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		byte data[];
		int numRead;

		//try the download up to 5 times
		for(int i=0; i< 5 && ! success; ++i)
		{
			try
			{
				//create a stream to the empty output file
				inputStream = url.openStream();
				outputStream = new FileOutputStream(tempFile);
				data = new byte[DOWNLOAD_CHUNK_SIZE];
				while (true)
				{
					//read from stream to data
					numRead = inputStream.read(data, 0, data.length);
					//end of stream
					if (numRead < 0)
					{
						outputStream.close();
						inputStream.close();
						success = true;
						break;
					}
					//write data to the output file
					outputStream.write(data, 0, numRead);
				}

			} catch (IOException e)
			{
				//log the cause and release this attempt's streams before the next one
				e.printStackTrace();
				try
				{
					if (inputStream != null) inputStream.close();
					if (outputStream != null) outputStream.close();
				} catch (IOException e2)
				{
				}
			}
		}
		return success;
	}
}
