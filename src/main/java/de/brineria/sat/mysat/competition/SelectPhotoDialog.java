/*
 * Shows a list dialog of the current tour's photo POIs that are not yet chosen, loaded by a
 * CursorLoader and newest first. The loader fills the adapter through onLoadFinished. Tapping an
 * entry passes the adapter's item to CompetitionActivity.addPhoto, which requires the hosting
 * activity to be a CompetitionActivity.
 */
package de.brineria.sat.mysat.competition;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import de.brineria.sat.App;
import de.brineria.sat.R;
import de.brineria.sat.mysat.backend.POIContentProvider;

/**
 * Dialog um ein Foto Auswaehlen
 */
public class SelectPhotoDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {


	private CompetitionPOISimpleCursorAdapter adapter = null;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The adapter is created next with a null cursor, and the loader swaps real data into it
		// once the query finishes.
		getLoaderManager().initLoader(0, null, this);

		adapter = new CompetitionPOISimpleCursorAdapter(getActivity(), R.layout.mysat_competition_poi_listitem, null,
				new String[] { "filename", "title"}, new int[] { R.id.imagePhoto, R.id.textPhotoTitle }, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(App.context.getResources().getText(R.string.competition_select_photo)).setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();

						((CompetitionActivity) getActivity()).addPhoto((SelectedPhoto) adapter.getItem(id));
					}
				});

		return builder.create();
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// For example, with tourid 7 and POIs 3 and 9 already chosen, the filter becomes "tourid=7
		// AND intrashbin=0 AND type=1 AND _id<>3 AND _id<>9".
		String selectString = "tourid=" + ((CompetitionActivity) getActivity()).tourid + " AND intrashbin=0 AND type=1";

		// bereits ausgewaehlte Fotos ausschliessen
		for (SelectedPhoto curPhoto: ((CompetitionActivity) getActivity()).selectedPhotos)
		{
			selectString += " AND _id<>" + curPhoto.poiid;
		}


		CursorLoader cursorLoader = new CursorLoader(getActivity(), POIContentProvider.CONTENT_URI, null, selectString, null,
				"date DESC");
		return cursorLoader;
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		adapter.swapCursor(data);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's reference to the cursor so the loader can release it.
		adapter.swapCursor(null);
	}
}
