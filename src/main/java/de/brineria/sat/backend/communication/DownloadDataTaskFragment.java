package de.brineria.sat.backend.communication;

import android.app.Fragment;
import android.os.Bundle;

/**
 * UIless Fragment providing a {@link DownloadDataTask} to load events, actors, stages and news from cloud.
 * The Fragment instance is retained when changing the activity.
 */
public class DownloadDataTaskFragment extends Fragment implements DataDownloadListener
{
	private DownloadDataTask ddtask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//retain so it's instance is not deleted when changing activity
		setRetainInstance(true);
		ddtask = new DownloadDataTask(this);
		//start the download
		ddtask.execute();
	}

	@Override
	public void startProgressDialog()
	{
		//forward to activity
		if(getActivity() != null)
		{
			((DataDownloadListener)getActivity()).startProgressDialog();
		}
	}

	@Override
	public void stopProgressDialog()
	{
		if(getActivity() != null)
		{
			((DataDownloadListener)getActivity()).stopProgressDialog();
		}
	}

	@Override
	public void showDownloadError()
	{
		if(getActivity() != null)
		{
			((DataDownloadListener)getActivity()).showDownloadError();
		}
	}
}
