/*
 * Collects up to five photos from a tour's POIs, together with the entrant's name, the tour name
 * and a description, and hands them to a mail app as one multi-attachment send intent. The tour id
 * comes from the saved state or the launching intent, and the tour row prefills the name fields.
 * SelectPhotoDialog reads selectedPhotos and calls addPhoto back. Position i in that list is
 * always drawn in view slot i. sendCompetition checks its inputs, writes compressed copies of the
 * photos to external storage and opens a chooser, and the activity finishes when that chooser
 * returns.
 */
package de.brineria.sat.mysat.competition;

import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.brineria.sat.App;
import de.brineria.sat.FooterActivity;
import de.brineria.sat.R;
import de.brineria.sat.backend.Config;
import de.brineria.sat.mysat.ErrorDialog;
import de.brineria.sat.mysat.backend.TourContentProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Activity zum Erzeugen und Senden eines Wettbewerbsbeitrages.
 */
public class CompetitionActivity extends FooterActivity {


    /**
     * Tour, fuer die ein Wettbewerbsbeitrag erstellt wird.
     */
    public static String ARG_TOUR_ID = "tourID";
    /**
     * -1 marks that no tour was passed in. It stays -1 if neither the saved state nor the intent
     * supplies an id, and both tour queries then filter on "_id=-1".
     */
    protected int tourid = -1;

    /**
     * Schluessel fuer die ausgewaehlten Fotos.
     */
    private static String ARG_SELECTED_PHOTOS = "selectedPhotos";
    /**
     * The list order decides which view slot shows each photo. The capacity of five matches the
     * number of slots in the arrays below.
     */
    protected ArrayList<SelectedPhoto> selectedPhotos = new ArrayList<SelectedPhoto>(5);

    /**
     * These are parallel per-slot view id arrays. showPhoto and removePOI index them by list
     * position, so the list must never hold more than five entries.
     */
    protected int[] selectedPhotosLayout = {R.id.llPOI1, R.id.llPOI2, R.id.llPOI3, R.id.llPOI4, R.id.llPOI5};
    protected int[] selectedPhotosLayoutImage = {R.id.imagePOI1, R.id.imagePOI2, R.id.imagePOI3, R.id.imagePOI4, R.id.imagePOI5};
    protected int[] selectedPhotosLayoutText = {R.id.textPOI1, R.id.textPOI2, R.id.textPOI3, R.id.textPOI4, R.id.textPOI5};
    protected int[] selectedPhotosLayoutButton = {R.id.buttonRemovePhoto1, R.id.buttonRemovePhoto2, R.id.buttonRemovePhoto3, R.id.buttonRemovePhoto4, R.id.buttonRemovePhoto5};

    /**
     * Request code that onActivityResult matches to recognise the return from the mail chooser.
     */
    private static int INTENT_SEND_MAIL = 1111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mysat_competition);

        // Reset so that a recreated activity rebuilds the list only from the bundle.
        selectedPhotos = new ArrayList<SelectedPhoto>(5);

        if (savedInstanceState != null)
        {
            tourid = savedInstanceState.getInt(ARG_TOUR_ID, -1);

            // The list is flattened into the bundle as a count plus suffixed keys, matching
            // onSaveInstanceState. For example, two photos give keys ending in _poiid_0, _title_0,
            // _file_0 and _poiid_1, _title_1, _file_1.
            for(int i = 0; i < savedInstanceState.getInt(ARG_SELECTED_PHOTOS, 0); i++)
            {
                selectedPhotos.add(new SelectedPhoto(savedInstanceState.getInt(ARG_SELECTED_PHOTOS+"_poiid_"+i),
                								     savedInstanceState.getString(ARG_SELECTED_PHOTOS+"_title_"+i),
                									 savedInstanceState.getString(ARG_SELECTED_PHOTOS+"_file_"+i)));
                showPhoto(selectedPhotos.get(selectedPhotos.size()-1), selectedPhotos.size()-1);
            }

            // The add button state is derived again from the count, because five photos fill every
            // slot.
            if (selectedPhotos.size() == 5)
            {
                findViewById(R.id.buttonAddPhoto).setEnabled(false);
            }
        } else
        {
            if (getIntent() != null)
            {
                tourid = getIntent().getIntExtra(ARG_TOUR_ID, -1);
            }
        }

        // Name und Tour-Name vorausfuellen
        Cursor cursor = getContentResolver().query(TourContentProvider.CONTENT_URI, null, "_id=" + tourid, null, null);
        // If no tour row is found, both name fields keep their layout content.
        if (cursor.moveToFirst())
        {
            EditText editText = (EditText) findViewById(R.id.editTextFullName);
            editText.setText(cursor.getString(cursor.getColumnIndex("user")));
            editText = (EditText) findViewById(R.id.editTextTourName);
            editText.setText(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Writes the same key scheme that onCreate reads back.
        outState.putInt(ARG_TOUR_ID, tourid);

        outState.putInt(ARG_SELECTED_PHOTOS, selectedPhotos.size());
        int i = 0;
        for (SelectedPhoto curPhoto : selectedPhotos)
        {
            outState.putInt(ARG_SELECTED_PHOTOS+"_poiid_"+i, curPhoto.poiid);
            outState.putString(ARG_SELECTED_PHOTOS+"_title_"+i, curPhoto.title);
            outState.putString(ARG_SELECTED_PHOTOS+"_file_"+i, curPhoto.file);
            i++;
        }

        super.onSaveInstanceState(outState);
    }


    /**
     * Hinzufuegen eines POIs.
     */
    public void addPOItoCompetition(View v)
    {
        // When an item is picked, the dialog calls addPhoto on this activity.
        DialogFragment dialog = new SelectPhotoDialog();
        dialog.show(getFragmentManager(), "selectphoto");
    }


    /**
     * Callback zum Hinzufuegen eines POIs.
     */
    protected void addPhoto(SelectedPhoto photo)
    {
        // The new photo goes into the next free slot. For example, with two photos already chosen
        // it lands at index 2, the third slot.
        selectedPhotos.add(photo);

        showPhoto(photo, selectedPhotos.size()-1);

        if (selectedPhotos.size() == 5)
        {
            findViewById(R.id.buttonAddPhoto).setEnabled(false);
        }
    }
    
    
    /**
     * Anzeige eines Fotos
     */
    protected void showPhoto(SelectedPhoto photo, int index)
    {
        // Every widget in the slot is overwritten, which lets removePOI reuse slots when it shifts
        // photos up. The thumbnail is scaled to 100 by 100.
        findViewById(selectedPhotosLayout[index]).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(selectedPhotosLayoutImage[index])).setImageBitmap(App.compressImage(photo.file, 100, 100));
        ((TextView)findViewById(selectedPhotosLayoutText[index])).setText(photo.title);
    }

    
    /**
     * Entfernen eines Fotos.
     */
    public void removePOI(View v)
    {
        // The id of the tapped remove button identifies which slot, and so which list index, to
        // drop.
        int rmIndex = 0;
        for(int i = 0; i < selectedPhotosLayoutButton.length; i++)
        {
            if (selectedPhotosLayoutButton[i] == v.getId())
            {
                rmIndex = i;
                break;
            }
        }

        // remove(int) removes by position and does not use SelectedPhoto.equals.
        selectedPhotos.remove(rmIndex);

        // neu Befuellen der Photoliste
        for (int i = rmIndex; i < selectedPhotos.size(); i++)
        {
            // Each later photo is redrawn one slot higher. For example, removing index 1 of four
            // photos redraws indices 1 and 2 and then hides slot 3.
            showPhoto(selectedPhotos.get(i), i);
        }

        // letzte Zeile entfernen
        findViewById(selectedPhotosLayout[selectedPhotos.size()]).setVisibility(View.GONE);
        // After a removal fewer than five photos remain, so adding is possible again.
        findViewById(R.id.buttonAddPhoto).setEnabled(true);
    }


    /**
     * Absenden eines Wettbewerbsbeitrages.
     */
    public void sendCompetition(View v)
    {
        // At least three photos are required before anything is sent.
        if (selectedPhotos.size() < 3)
        {
            ErrorDialog eudialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ErrorDialog.TITLE, App.context.getResources().getString(R.string.competition_too_few_photos_title));
            args.putString(ErrorDialog.MESSAGE, App.context.getResources().getString(R.string.competition_too_few_photos_text));
            eudialog.setArguments(args);
            eudialog.show(getFragmentManager(), "errordialog");
            return;
        }
        String tourDescription = ((EditText) findViewById(R.id.editTextTourDescription)).getText().toString();
        // Only an empty description is rejected. Text made only of spaces passes.
        if (tourDescription == null || tourDescription.equals(""))
        {
        	ErrorDialog eudialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ErrorDialog.TITLE, App.context.getResources().getString(R.string.competition_no_description_title));
            args.putString(ErrorDialog.MESSAGE, App.context.getResources().getString(R.string.competition_no_description_text));
            eudialog.setArguments(args);
            eudialog.show(getFragmentManager(), "errordialog");
            return;
        }
        
        
        // ACTION_SEND_MULTIPLE is used because EXTRA_STREAM carries a list of attachment URIs.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Config.competitionEmail});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.competition_send_subject));

        // Aufbau der E-Mail-Koerpers
        Cursor cursor = getContentResolver().query(TourContentProvider.CONTENT_URI, null, "_id=" + tourid, null, null);
        // Without the tour row the Tour-ID stays empty.
        boolean hasTour = cursor.moveToFirst();

        // The fields are read at send time, so edits made after the prefill are what gets sent.
        String emailText = "Ich, " + ((EditText) findViewById(R.id.editTextFullName)).getText() + ", nehme mit folgenden Daten am Wettbewerb teil: \n";
        emailText += "Tour-ID: " + (hasTour ? cursor.getInt(cursor.getColumnIndex("serverid")) : "") + "\n";
        emailText += "Tour-Name: " + ((EditText) findViewById(R.id.editTextTourName)).getText() + "\n";
        emailText += "Tour-Beschreibung: " + ((EditText) findViewById(R.id.editTextTourDescription)).getText() + "\n";
        cursor.close();

        // Einbinden der Bilder
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // The temporary copies are named foto1.jpg to foto5.jpg in the external storage root, so
        // each send overwrites the files of the previous one.
        File storagePath = Environment.getExternalStorageDirectory();
        for (int i = 0; i < selectedPhotos.size(); i++)
        {
            SelectedPhoto curPhoto = selectedPhotos.get(i);
            emailText += "Foto " + (i+1) + ": " + curPhoto.title + "\n";

            // Erzeuge temporaeres Bild
            final File photo = new File(storagePath, "foto" + (i + 1) + ".jpg");
            try
            {
				// Scales to the configured upload size. If this throws FileNotFoundException, the
				// original file is attached instead, so each photo still gets one attachment in
				// list order.
				App.compressPOIImage(curPhoto.file, photo, Config.IMAGE_UPLOAD_WIDTH, Config.IMAGE_UPLOAD_HEIGHT);
                uris.add(Uri.fromFile(photo));
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
                uris.add(Uri.fromFile(new File(curPhoto.file)));
			}
        }

        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        // Lets the receiving mail app read the attached file URIs.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The chooser's return is delivered to onActivityResult under INTENT_SEND_MAIL.
        startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.competition_send_intent)), INTENT_SEND_MAIL);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The activity finishes on any result code for this request, including a cancelled
        // chooser.
        if (requestCode == INTENT_SEND_MAIL)
        {
            this.finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Wettbewerbsaktivitaet abbrechen
     */
    public void cancelCompetition(View v)
    {
        // Shows the confirmation dialog with RETURN_START_ACTIVITY set to true.
        ErrorDialog eudialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString(ErrorDialog.TITLE, App.context.getResources().getString(R.string.competition_cancel_title));
        args.putString(ErrorDialog.MESSAGE, App.context.getResources().getString(R.string.competition_cancel_text));
        args.putBoolean(ErrorDialog.RETURN_START_ACTIVITY, true);
        eudialog.setArguments(args);
        eudialog.show(getFragmentManager(), "errordialog");
    }
}
