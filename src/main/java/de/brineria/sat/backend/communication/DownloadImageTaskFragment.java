package de.brineria.sat.backend.communication;

import android.app.Fragment;
import android.os.Bundle;

/**
 * UIless Fragment providing a {@link DownloadImageTask} to load the picture of an actor, event or news item.
 * The Fragment instance is retained when changing the activity.
 */
public class DownloadImageTaskFragment extends Fragment implements ImageDownloadListener
{
	private String table;
	private int id;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public void setTable(String table)
	{
		this.table = table;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void runTask()
	{
		new DownloadImageTask(this, table, id).execute();
	}

	@Override
	public void updateImage(String imagePath)
	{
		//forward to activity
		if(getActivity() != null)
		{
			((ImageDownloadListener)getActivity()).updateImage(imagePath);
		}
	}
}
