/*
 * Retained fragment that starts an UploadTask and forwards each listener callback to the hosting
 * activity whenever one is attached; the activity must implement UploadListener, or the cast
 * throws ClassCastException. Because the instance survives activity recreation, the task keeps
 * reporting to it. showProgressDialog and progressValue record the dialog state even while
 * callbacks arrive with no activity attached.
 */
package de.brineria.sat.mysat.geofds;

import android.app.Fragment;
import android.os.Bundle;

public class UploadTaskFragment extends Fragment implements UploadListener {

  private UploadTask task;

  public boolean showProgressDialog = false;
  public int progressValue = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }
  
  /**
   * Each call makes a new UploadTask, since an AsyncTask instance can run only once; param[0] is
   * the tour id.
   */
  public void startTask(Integer[] param){
    task = new UploadTask(this);
    task.execute(param);
  }
  
  public void startTask(Integer param){
    task = new UploadTask(this);
    task.execute(new Integer[]{param});
  }
  
  @Override
  public void startProgressDialog() {
    if(getActivity() != null){
      ((UploadListener)getActivity()).startProgressDialog();
    }
    showProgressDialog = true;
    progressValue = 0;
  }

  @Override
  public void updateProgress(int progress) {
    if(getActivity() != null){
      ((UploadListener)getActivity()).updateProgress(progress);
    }
    progressValue = progress;
  }

  @Override
  public void stopProgressDialog() {
    if(getActivity() != null){
      ((UploadListener)getActivity()).stopProgressDialog();
    }
    showProgressDialog = false;
  }

  @Override
  public void showUploadError(String title, String message) {
    if(getActivity() != null){
      ((UploadListener)getActivity()).showUploadError(title, message);
    }
  }

  @Override
  public void showUploadDialogAndCompetition(String titleDialog, String messageDialog, int tourID) {
    if(getActivity() != null){
      ((UploadListener)getActivity()).showUploadDialogAndCompetition(titleDialog, messageDialog, tourID);
    }
  }
}
