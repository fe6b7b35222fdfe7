/*
 * Callbacks through which an upload reports the state of its progress dialog, its failures, and
 * its success together with the tour id.
 */
package de.brineria.sat.mysat.geofds;

public interface UploadListener {

  public void showUploadDialogAndCompetition(String titleDialog, String messageDialog, int tourid);
  
  public void showUploadError(String title, String message);
  
  public void updateProgress(int progress);
  
  public void startProgressDialog();
  
  public void stopProgressDialog();
}
