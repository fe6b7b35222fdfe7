/*
 * Inflates the map tab layout and, once the hosting TourActivity exists, hides the two POI
 * creation buttons when that tour is finished.
 */
package de.brineria.sat.mysat;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.brineria.sat.R;

public class MapFragment extends Fragment {


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.mysat_map, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // If the tour is over, no POIs can be added
    if (((TourActivity)getActivity()).isFinished) {
      // The buttons are looked up in the activity rather than in this fragment's view, and the
      // cast requires the host to be a TourActivity.
      getActivity().findViewById(R.id.buttonCreatePOIPhoto).setVisibility(View.GONE);
      getActivity().findViewById(R.id.buttonCreatePOINote).setVisibility(View.GONE);
    }

    super.onActivityCreated(savedInstanceState);
  }
}
