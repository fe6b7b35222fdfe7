/*
 * Uploads one locally recorded tour, with its GPS track and POIs, to a feature server on a
 * background thread, and reports back through an UploadListener. doInBackground counts the pending
 * POIs, then opens a session, a token and a login on the WSClient. It inserts the tour as a
 * feature, then inserts each POI; for non-text POIs it also sends the media file as Base64
 * content. Progress goes out through publishProgress, and the final CommunicationResult reaches
 * onPostExecute, which picks an error or a success dialog. After a full upload the tour row is
 * marked uploaded with its server id.
 */
package de.brineria.sat.mysat.geofds;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;

import de.brineria.sat.App;
import de.brineria.sat.R;
import de.brineria.sat.backend.Config;
import de.brineria.sat.mysat.backend.GPSContentProvider;
import de.brineria.sat.mysat.backend.POIContentProvider;
import de.brineria.sat.mysat.backend.TourContentProvider;
import de.brineria.sat.mysat.geofds.datatypes.FeatureGps;
import de.brineria.sat.mysat.geofds.datatypes.FeaturePoi;
import de.brineria.sat.mysat.geofds.datatypes.FeaturePoiMedia;
import de.brineria.sat.mysat.geofds.datatypes.FeaturePoiMediaContent;
import de.brineria.sat.mysat.geofds.datatypes.FeatureTour;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class UploadTask extends AsyncTask<Integer, Integer, CommunicationResult<UploadTask.UploadResult>>{
  
  /**
   * Name of the file in external storage that holds the scaled-down image of an image POI.
   * Compression writes it and the upload reads it back, and each image POI overwrites it.
   */
  private static String IMAGE_TEMP_FILE = "poitemp.jpg";
  
  private UploadListener listener;

  /**
   * Records whether this run uploaded the tour and which tour id it was for; uploaded is false
   * both on failure and when the tour had been uploaded before.
   */
  protected class UploadResult{
    public boolean uploaded;
    public int tourid;
    
    public UploadResult(boolean uploaded, int tourid){
      this.uploaded = uploaded;
      this.tourid = tourid;
    }
  }

  public UploadTask(UploadListener listener){
    this.listener = listener;
  }
  
  @Override
  protected void onPreExecute(){
    listener.startProgressDialog();
  }
  
  @Override
  protected void onProgressUpdate(Integer... values){
    // Only the first value is read; every publishProgress call in doInBackground passes a single
    // percentage.
    listener.updateProgress(values[0]);
  }
  
  @Override
  protected void onPostExecute(CommunicationResult<UploadResult> result){
    listener.stopProgressDialog();
    
    // The String and SoapFault constructors set this flag, so session, token and login failures
    // and unreadable files land here, with the joined fault text appended.
    if (result.connectionError){
      String title = App.context.getString(R.string.connection_error_title);
      String message = App.context.getString(R.string.connection_error_text) + "\nError: " + result.getErrorMessage();
      
      listener.showUploadError(title, message);
    }
    else{
      boolean competition = false;
      // The tour row is queried again on the UI thread to choose the message; competition becomes
      // true only when the row exists and its competition column equals 0.
      Cursor cursor = App.context.getContentResolver().query(TourContentProvider.CONTENT_URI, null, "_id=" + result.result.tourid, null, null);
      if(cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("competition")) == 0 )
      {
        competition = true;
      }
      cursor.close();
      
      String title = App.context.getString(R.string.upload_success_title);
      
      // Without a connection error, uploaded is false only when the tour was already marked
      // uploaded; in that case only the competition case opens the dialog, and the other case
      // shows an error.
      if (!result.result.uploaded){
        if(!competition){
          String message = App.context.getString(R.string.upload_no_upload_text) + " " + App.context.getString(R.string.competition_no_competition_text);
          listener.showUploadError(title, message);
        }
        else{
          String message = App.context.getString(R.string.upload_no_upload_text);
          listener.showUploadDialogAndCompetition(title, message, result.result.tourid);
        }
      }
      else{
        String message = App.context.getString(R.string.upload_success_text);
        listener.showUploadDialogAndCompetition(title, message, result.result.tourid);
      }
    }
  }
  
  @Override
  protected CommunicationResult<UploadResult> doInBackground(Integer... params) {
    
    // Calculate number of POIs
    int totalNumPois = 0;
    // params[0] is the local tour id; any further values are ignored.
    int tourID = params[0];
    
    Cursor cursor = App.context.getContentResolver().query(TourContentProvider.CONTENT_URI, null, "_id=" + tourID, null, null);
    // POIs are counted only for a tour whose uploaded column is 0; an already uploaded tour leaves
    // the count at 0.
    if(cursor.moveToFirst()){
      if(cursor.getInt(cursor.getColumnIndex("uploaded")) == 0){
        Cursor cursorPOIs = App.context.getContentResolver().query(POIContentProvider.CONTENT_URI, null, "tourid=" + tourID, null, null);
        totalNumPois += cursorPOIs.getCount();
        cursorPOIs.close();
      }
    }
    cursor.close();
    
    // POI data, images an so on get double upload index, tour only plus 1
    totalNumPois = 2*totalNumPois + 1;
    
    // Progress is curPoi out of totalNumPois. For example, 3 POIs give 7 steps, and the first
    // report is (1/7)*100 = 14.28, truncated to 14. Each POI adds one step before its insert, and
    // a non-text POI adds one more after its content, so text POIs stop the bar short of 100. An
    // uploaded tour gives 1 step and reports 100 at once.
    int curPoi = 1;
    
    publishProgress((int)(((float)curPoi/totalNumPois)*100));
    
    
    // Connect
    WSClient wsClient  = WSClient.getInstance(Config.geofsUser, Config.geofsPwd);
    
    CommunicationResult<UploadResult> result;    
    // Session, token and login are tried in this order, each only after the previous one
    // succeeded, and a null from sLogin counts as a failed login. The session and token failure
    // branches return without calling sLogoff.
    if(wsClient.createSession()){
      if(wsClient.getToken()){
        if(wsClient.sLogin() == null){
          // Some fault
          result = new CommunicationResult<UploadResult>(new UploadResult(false, tourID), "Login auf dem Geofachdatenserver fehlgeschlagen.");
        }
        else{
          // get tour data
          cursor = App.context.getContentResolver().query(TourContentProvider.CONTENT_URI, null, "_id=" + tourID, null, null);
          // The tour is read again after login. A missing row gives the generic upload error, and
          // a row whose uploaded column is 1 is reported as already uploaded, with no error.
          if(cursor.moveToFirst()){
            // tour was not uploaded yet
            if(cursor.getInt(cursor.getColumnIndex("uploaded")) != 1){
              
              // insert new tour
              FeatureTour featureTour = new FeatureTour();
              featureTour.name = cursor.getString(cursor.getColumnIndex("name"));
              featureTour.erfasser = cursor.getString(cursor.getColumnIndex("user"));
              featureTour.erfassungsdatum = cursor.getString(cursor.getColumnIndex("date"));
              // Distance and duration are sent as text with units; duration is divided by 1000
              // with truncation, so 95999 is sent as "95s".
              featureTour.TOUR_LAENGE = cursor.getInt(cursor.getColumnIndex("distance"))+"m";
              featureTour.TOUR_DAUER = cursor.getInt(cursor.getColumnIndex("duration"))/1000+"s";
              // The tour cursor is closed here and the variable is reused for the GPS cursor,
              // which the later exit paths close.
              cursor.close();
              
              // Points are ordered by date so that the line string follows the recorded path.
              cursor = App.context.getContentResolver().query(GPSContentProvider.CONTENT_URI, null, "tourid=" + tourID, null, "date ASC");
              
              ArrayList<ArrayList<Double>> coords = new ArrayList<ArrayList<Double>>();
              
              while(cursor.moveToNext()){
                // koordinates order: lon, lat
                ArrayList<Double> coord = new ArrayList<Double>(2);
                coord.add(cursor.getDouble(cursor.getColumnIndex("longitude")));
                coord.add(cursor.getDouble(cursor.getColumnIndex("latitude")));
                
                coords.add(coord);
              }
              
              featureTour.fb_koordinaten = new FeatureGps();
              featureTour.fb_koordinaten.setWktLineString(coords);
              
              // fidTour is the server id of the new tour feature; each POI stores it in Tour_ID,
              // and the tour row saves it as serverid at the end.
              String fidTour = wsClient.insertFeature(FeatureTour.FEATURE_TYPE, featureTour).toString();
              
              Cursor cursorPOIs = App.context.getContentResolver().query(POIContentProvider.CONTENT_URI, null, "tourid=" + tourID, null, null);
              while(cursorPOIs.moveToNext()){
                ++curPoi;
                publishProgress((int)(((float)curPoi/totalNumPois)*100));
                
                // upload pois
                FeaturePoi featurePoi = new FeaturePoi();
                featurePoi.name = cursorPOIs.getString(cursorPOIs.getColumnIndex("title"));
                featurePoi.erfasser = cursorPOIs.getString(cursorPOIs.getColumnIndex("author"));
                featurePoi.erfassungsdatum = cursorPOIs.getString(cursorPOIs.getColumnIndex("date"));
                featurePoi.kurzbeschreibung = cursorPOIs.getString(cursorPOIs.getColumnIndex("description"));
                featurePoi.POI_KATEGORIE = cursorPOIs.getString(cursorPOIs.getColumnIndex("category"));
                featurePoi.POI_TAGS = cursorPOIs.getString(cursorPOIs.getColumnIndex("keywords"));
                featurePoi.Tour_ID = fidTour;
                
                int type = cursorPOIs.getInt(cursorPOIs.getColumnIndex("type"));
                featurePoi.classification = Config.getPoiTypeTitle(type);
                
                // Longitude, Latitude
                ArrayList<Double> coord = new ArrayList<Double>(2);
                coord.add(cursorPOIs.getDouble(cursorPOIs.getColumnIndex("longitude")));
                coord.add(cursorPOIs.getDouble(cursorPOIs.getColumnIndex("latitude")));
                featurePoi.fb_koordinaten = new FeatureGps();
                featurePoi.fb_koordinaten.setWktPoint(coord);
                
                String poiFileName;
                // Text POIs get no media block, so they skip compression, the media id lookup and
                // the content upload.
                if(type != Config.POI_TYPE_TEXT){
                  featurePoi.fb_media = new FeaturePoiMedia();
                  featurePoi.fb_media.caption = featurePoi.name;
                  featurePoi.fb_media.description = featurePoi.kurzbeschreibung;
                  poiFileName = cursorPOIs.getString(cursorPOIs.getColumnIndex("filename"));
                  // Keeps the part after the last slash, so /sdcard/a/b.jpg gives b.jpg; with no
                  // slash, lastIndexOf returns -1 and the whole name is kept.
                  featurePoi.fb_media.upload_name = poiFileName.substring(poiFileName.lastIndexOf("/")+1);
                  
                  if(type == Config.POI_TYPE_IMAGE) {
                    // scale down image, need a file
                    File storagePath = Environment.getExternalStorageDirectory();
                    File tempFile = new File(storagePath, IMAGE_TEMP_FILE);
                    
                    try {
                      // Scales the image into the shared temp file within the configured upload
                      // width and height; the size is then taken from that file, so it matches the
                      // bytes sent later.
                      App.compressPOIImage(poiFileName, tempFile, Config.IMAGE_UPLOAD_WIDTH, Config.IMAGE_UPLOAD_HEIGHT);
                    } catch (FileNotFoundException e) {
                      e.printStackTrace();
                      // the temp file doesn't hold this picture: the tour stays not uploaded
                      cursorPOIs.close();
                      cursor.close();
                      wsClient.sLogoff();
                      // Closes the POI and GPS cursors and logs off before returning, as the
                      // read-failure exit below does; POIs inserted earlier in this loop are not
                      // removed.
                      return new CommunicationResult<UploadResult>(new UploadResult(false, tourID), "Datei " + poiFileName + " konnte nicht gelesen werden.");
                    }
                    featurePoi.fb_media.size =  ""+tempFile.length();
                  }
                  else{
                    featurePoi.fb_media.size = ""+new File(poiFileName).length();
                  }
                  // The MIME type comes from the original file name, even for images whose bytes
                  // come from the temp file.
                  featurePoi.fb_media.content_format = App.getMimeType(poiFileName);
                }
                
                String fidPoi = wsClient.insertFeature(FeaturePoi.FEATURE_TYPE, featurePoi).toString();

                // Get media id of the inserted poi and upload the media content
                if(type != Config.POI_TYPE_TEXT) {                  
                  // The insert returns only the POI id, so the feature is fetched back to read the
                  // mid of its fb_media, which setMediaContent needs. fidPoi must parse as an int,
                  // otherwise Integer.parseInt throws NumberFormatException.
                  SoapObject resObj = (SoapObject)wsClient.getFeatureById(FeaturePoi.FEATURE_TYPE, Integer.parseInt(fidPoi));                
                  SoapObject mediaObj = (SoapObject)resObj.getProperty("fb_media");
                  String midPoi = mediaObj.getPropertyAsString("mid");
    
                  FeaturePoiMediaContent featurePoiMediaContent = new FeaturePoiMediaContent();
                  featurePoiMediaContent.upload_name = featurePoi.fb_media.upload_name;
                  featurePoiMediaContent.size = featurePoi.fb_media.size;
                  featurePoiMediaContent.content_format = featurePoi.fb_media.content_format;
                  
                  // read file and encode contents
                  poiFileName = cursorPOIs.getString(cursorPOIs.getColumnIndex("filename"));
                  File file = new File(poiFileName);
                  if(type == Config.POI_TYPE_IMAGE) {
                    File storagePath = Environment.getExternalStorageDirectory();
                    file = new File(storagePath, IMAGE_TEMP_FILE);
                  }
                  
                  byte[] bytes = new byte[(int)file.length()];
                  BufferedInputStream buf;
                  boolean read = false;
                  try {
                    buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    read = true;
                  } catch (FileNotFoundException e) {
                    e.printStackTrace();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                  // the content can't be sent: the tour stays not uploaded
                  if (!read) {
                    cursorPOIs.close();
                    cursor.close();
                    wsClient.sLogoff();
                    return new CommunicationResult<UploadResult>(new UploadResult(false, tourID), "Datei " + file + " konnte nicht gelesen werden.");
                  }
                  
                  // NO_WRAP keeps the Base64 text free of line breaks.
                  featurePoiMediaContent.content = Base64.encodeToString(bytes, Base64.NO_WRAP);
                  wsClient.setMediaContent(FeaturePoi.FEATURE_TYPE, Integer.parseInt(fidPoi), Integer.parseInt(midPoi), featurePoiMediaContent);
                  
                  ++curPoi;
                  publishProgress((int)(((float)curPoi/totalNumPois)*100));
                }
                
              }
              cursorPOIs.close();
              
              // Update tour
              ContentValues values = new ContentValues();
              // Setting uploaded to 1 together with serverid makes any later run for this tour
              // take the already-uploaded branch.
              values.put("uploaded", 1);
              values.put("serverid", fidTour);
              App.context.getContentResolver().update(TourContentProvider.CONTENT_URI, values, "_id=" + tourID, null);
              
              cursor.close();
              wsClient.sLogoff();
              
              // upload finished, success
              result = new CommunicationResult<UploadResult>(new UploadResult(true, tourID));
            }
            else{
              // No error fields are set here, so onPostExecute shows the no-upload message rather
              // than a connection error.
              cursor.close();
              wsClient.sLogoff();
              
              // tour was already uploaded
              result = new CommunicationResult<UploadResult>(new UploadResult(false, tourID));
            }
          }
          else{  
            cursor.close();
            wsClient.sLogoff();
            result = new CommunicationResult<UploadResult>(new UploadResult(false, tourID), "Fehler beim Upload");
          }
        }
      }
      else{
        result = new CommunicationResult<UploadResult>(new UploadResult(false, tourID), "Token konnte nicht abgerufen werden.");
      }
    }
    else{
      result = new CommunicationResult<UploadResult>(new UploadResult(false, tourID), "Session konnte nicht erzeugt werden.");
    }
    return result;
  }
}
