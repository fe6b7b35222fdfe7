/*
 * Lists the non-trashed POIs of the host TourActivity's tour, newest first, through a cursor
 * loader feeding a POISimpleCursorAdapter. Tapping a row opens a POIDetailFragment over the hidden
 * list and records its ID in the activity; a long press starts a multi-select action mode whose
 * delete action flags the chosen rows as trashed. The adapter swaps cursors as loader results
 * arrive or are reset.
 */
package de.brineria.sat.mysat;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import de.brineria.sat.R;
import de.brineria.sat.mysat.backend.POIContentProvider;

import java.util.HashSet;

public class POIFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{

  /**
   * Created without a cursor; onLoadFinished supplies one, and clicks read rows from whatever
   * cursor is current.
   */
  private POISimpleCursorAdapter adapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.mysat_poi, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    initializeList();
    super.onActivityCreated(savedInstanceState);
  }

  private void initializeList() {
    ListView listView = getListView();

    // Kontextmenü mit Multiselekt
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
      // Holds list positions, not IDs; they are turned into _id values through the adapter's
      // cursor only when delete is pressed.
      HashSet<Integer> selectedPositions = new HashSet<Integer>();

      @Override
      public void onItemCheckedStateChanged(ActionMode mode, int position,
                                            long id, boolean checked) {
        if (checked) {
          selectedPositions.add(position);
        } else {
          selectedPositions.remove(position);
        }
        // The title shows the count, so three checked rows give "3 ausgewählt.".
        mode.setTitle(selectedPositions.size() + " ausgewählt.");
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
          case R.id.delete:
            ContentValues values = new ContentValues();
            // Rows are not removed; intrashbin=1 only excludes them from this list's loader query.
            values.put("intrashbin", true);
            // Ausgewählte POIs in den Papierkorb legen.
            for (Integer curPos : selectedPositions) {
              SimpleCursorAdapter viewAdapter = (SimpleCursorAdapter) getListView().getAdapter();
              Cursor dbCursor = viewAdapter.getCursor();
              dbCursor.moveToPosition(curPos);
              int id = dbCursor.getInt(dbCursor.getColumnIndex("_id"));
              getActivity().getContentResolver().update(POIContentProvider.CONTENT_URI, values, "_id=" + id, null);
            }
            // Finishing the mode calls onDestroyActionMode, which clears the selection for the
            // next mode.
            mode.finish();
            break;
          default:
            // Returning false for other items leaves them to the framework.
            handled = false;
            break;
        }
        return handled;
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.context_mysat_pois, menu);
        return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        selectedPositions = new HashSet<Integer>();
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was not changed.
        return false;
      }
    });

    // Liste initialisieren
    getLoaderManager().initLoader(0, null, this);
    // The from and to arrays pair by index: type goes to the icon, title to the point label (which
    // the adapter fills with the point number when the title is empty), and date, latitude and
    // longitude to their text views.
    adapter = new POISimpleCursorAdapter(getActivity(), R.layout.mysat_poi_listitem, null,
      new String[]{"type",
        "title",
        "date",
        "latitude",
        "longitude"}, new int[]{R.id.imagePOITypeItem,
      R.id.textPoiIdInTourItem,
      R.id.textPOIDateItem,
      R.id.textPOILatitudeItem,
      R.id.textPOILongitudeItem}
      , 0);
    setListAdapter(adapter);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Zeige Detail-Fragment
    Cursor c = adapter.getCursor();
    // A list position equals the cursor row, since the adapter shows one item per row.
    c.moveToPosition(position);
    int poiID = c.getInt(c.getColumnIndex("_id"));
    showDetailFragment(poiID);
  }

  public void showDetailFragment(int poiID) {
    // Create fragment and give it an argument
    // so that it knows, which data of a POI to show
    Fragment newFragment = new POIDetailFragment();

    Bundle args = new Bundle();
    args.putInt(POIDetailFragment.ARG_POI_ID,poiID);
    newFragment.setArguments(args);

    // The list tagged "tabpoicontent" is hidden, not replaced, and the back-stack entry lets Back
    // remove the detail and show the list again.
    FragmentTransaction transaction = getFragmentManager().beginTransaction();

    // Hide the POI list
    transaction.hide(getActivity().getFragmentManager().findFragmentByTag("tabpoicontent"));

    // Add to Fragment to Activity with a tag
    transaction.add(R.id.tabpoi, newFragment, "tabpoicontentdetail");
    transaction.addToBackStack(null);
    // Commit the transaction
    transaction.commit();

    ((TourActivity) getActivity()).showsPOIDetail = poiID;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Only rows of the current tour with intrashbin=0, ordered by the date text descending; the
    // yyyy-MM-dd HH:mm:ss format makes text order match time order.
    CursorLoader cursorLoader = new CursorLoader(getActivity(),POIContentProvider.CONTENT_URI,null,
        "tourid="+((TourActivity)getActivity()).tourID+" AND intrashbin=0"
      ,null,"date DESC");
    return cursorLoader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    adapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the adapter's reference to the old cursor when the loader is reset.
    adapter.swapCursor(null);
  }
}
