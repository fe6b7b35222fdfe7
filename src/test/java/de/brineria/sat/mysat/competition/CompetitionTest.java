/*
 * Robolectric tests of the competition screen reached after a successful upload. Every test starts
 * from setUp, which uploads a tour with five photos, taps OK on the success dialog and keeps the
 * CompetitionActivity that opens. The dialog helper runs an action and waits for a new
 * AlertDialog. The tests cover choosing photos, the too-few and no-description checks, removing a
 * photo, the mail handed to a chooser, and cancelling back to StartActivity.
 */
package de.brineria.sat.mysat.competition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.brineria.sat.Fixtures;
import de.brineria.sat.R;
import de.brineria.sat.backend.Config;
import de.brineria.sat.mysat.StartActivity;
import de.brineria.sat.mysat.UploadTest;
import de.brineria.sat.mysat.backend.TourContentProvider;
import de.brineria.sat.standin.GeofsServer;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompetitionTest {
	@Rule
	public Fixtures.Festival festival = new Fixtures.Festival();
	private GeofsServer geofs;
	private CompetitionActivity competition;

	/** A finished tour with five photos, uploaded; the upload dialog's OK opens the competition. */
	@Before
	public void setUp() throws Exception {
		geofs = new GeofsServer("anna", "geheim", 0);
		geofs.start();
		geofs.pointConfig();
		// Five photos plus the note, so the selection dialog starts with five entries.
		UploadTest.tour(festival.newFolder(), 5);
		StartActivity start = UploadTest.mySat();
		UploadTest.ok(UploadTest.upload(start));
		competition = Fixtures.next(start, CompetitionActivity.class);
	}

	@After
	public void tearDown() {
		geofs.stop();
	}

	/** Runs the action and waits for the dialog it shows. */
	private AlertDialog dialog(Runnable action) throws Exception {
		// The dialog must differ from the one shown before the action; otherwise the wait does not
		// end.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Sends with the current form and returns the title of the dialog that sending shows.
	 */
	private String sendsAndTells() throws Exception {
		return shadowOf(dialog(new Runnable() {
			public void run() {
				competition.sendCompetition(null);
			}
		})).getTitle().toString();
	}

	private String text(int id) {
		return ((TextView) competition.findViewById(id)).getText().toString();
	}

	@Test
	public void competitionMailsThreeToFivePhotos() throws Exception {
		// Both fields start filled from the uploaded tour's user and name columns.
		assertEquals("Anna", text(R.id.editTextFullName));
		assertEquals("Altstadt", text(R.id.editTextTourName));
		final View add = competition.findViewById(R.id.buttonAddPhoto);
		for (int i = 0; i < 5; i++) {
			// With i = 2, two photos are chosen, and sending is refused as too few.
			if (i == 2) {
				assertEquals(competition.getString(R.string.competition_too_few_photos_title), sendsAndTells());
			}
			final AlertDialog select = dialog(new Runnable() {
				public void run() {
					add.performClick();
				}
			});
			Fixtures.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return select.getListView().getCount() > 0;
				}
			});
			// the photos not chosen yet, newest first
			assertEquals(5 - i, select.getListView().getCount());
			// Row 0 is the newest unchosen photo, and because the tour's photo dates fall with
			// their index, round i picks Punkt i + 1.
			shadowOf(select.getListView()).performItemClick(0);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Punkt " + (i + 1), text(competition.selectedPhotosLayoutText[i]));
		}
		// Five photos pass the count check, so the empty description is what stops the send, and
		// the add button is disabled at five.
		assertEquals(competition.getString(R.string.competition_no_description_title), sendsAndTells());
		assertFalse(add.isEnabled());

		// Removing slot 2 moves the later photos up one slot: slot 2 now shows Punkt 3, slot 5 is
		// hidden and adding is possible again.
		competition.findViewById(R.id.buttonRemovePhoto2).performClick();
		assertTrue(add.isEnabled());
		assertEquals("Punkt 3", text(R.id.textPOI2));
		assertEquals(View.GONE, competition.findViewById(R.id.llPOI5).getVisibility());

		((EditText) competition.findViewById(R.id.editTextTourDescription)).setText("Durch die Altstadt");
		competition.sendCompetition(null);
		// The mail goes out as a chooser wrapping ACTION_SEND_MULTIPLE addressed to
		// Config.competitionEmail.
		Intent chooser = shadowOf(competition).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertArrayEquals(new String[] {Config.competitionEmail}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Tour-Beschreibung: Durch die Altstadt\nFoto 1: Punkt 1\nFoto 2: Punkt 3\n"));
		ArrayList<Uri> pictures = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Four photos remain after the removal, and the first, Punkt 1 from the 2000x1000 file, is
		// attached as 1900x950.
		assertEquals(4, pictures.size());
		Bitmap first = BitmapFactory.decodeFile(pictures.get(0).getPath());
		assertEquals(1900, first.getWidth());
		assertEquals(950, first.getHeight());

		// the tour deleted meanwhile, the mail goes out without its id
		competition.getContentResolver().delete(TourContentProvider.CONTENT_URI, null, null);
		competition.sendCompetition(null);
		mail = shadowOf(competition).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Tour-ID: \nTour-Name: Altstadt\n"));
	}

	@Test
	public void cancelAsksThenReturnsToStart() throws Exception {
		AlertDialog dialog = dialog(new Runnable() {
			public void run() {
				competition.cancelCompetition(null);
			}
		});
		assertEquals(competition.getString(R.string.competition_cancel_title), shadowOf(dialog).getTitle());
		// OK here is the neutral button that ok taps, and it leads back to StartActivity.
		UploadTest.ok(dialog);
		Fixtures.next(competition, StartActivity.class);
	}
}
