/*
 * Exercises the two syncs DataProvider runs without the user asking: the full sync the main screen
 * offers on start, and the small sync held back to once an hour. Both keep their last-run times in
 * the skiresort_prefs shared preferences, and the tests poll those keys together with
 * DataProvider.syncIsRunning to tell when a background sync has finished. The small-sync test
 * first runs a full sync, because a small sync only updates resorts already stored.
 */
package de.lornelor.skiresort.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import static org.robolectric.Shadows.shadowOf;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.view.SkiresortMainActivity;

/** J16: the sync the app starts by itself, and the hourly small sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {

	/**
	 * The preference file the sync times are read from in these tests; mode 0 is MODE_PRIVATE.
	 */
	private static SharedPreferences prefs() {
		return SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", 0);
	}

	@Test
	public void startShowsHintAndFullSyncReplacesTheResorts() throws Exception {
		// a resort of an older sync that the server no longer lists
		Resort gone = new Resort();
		gone.region_id = 999;
		// An epoch import time, so the resort predates the coming sync.
		gone.importTimestamp = new Date(0);
		DataProvider.getInstance().saveResort(gone, null, false);
		// Precondition: the leftover is readable before the sync, so its absence afterwards is the
		// sync's doing.
		assertNotNull(DataProvider.getInstance().getResortById(999));

		Robolectric.buildActivity(SkiresortMainActivity.class).setup();
		// never synced: the force-sync date is newer, so the first hint asks for a sync
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		// The first hint uses sync_hint_text_1, resolved through LanguageHelper so the text
		// matches the app's chosen language.
		assertEquals(LanguageHelper.getLocalizedString(R.string.sync_hint_text_1), shadowOf(hint).getMessage().toString());
		// The positive button is "update now" and starts the full sync.
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The running flag drops just before the sync time is stored, so the wait needs both the
		// stored time and the lowered flag.
		assertTrue(TestSupport.waitFor(() -> prefs().getString("last_full_sync_v_1_2", null) != null
				&& !DataProvider.getInstance().syncIsRunning, 30000));
		// Lets work posted to the main looper after the sync run before the database is read.
		TestSupport.idleFor(500);
		assertEquals("Sonnalm Achensee", LanguageHelper.getRegionName(DataProvider.getInstance().getResortById(501)));
		assertNotNull(DataProvider.getInstance().getResortById(510));
		// The leftover 999 is gone, so a full sync replaces the stored set instead of merging into
		// it.
		assertNull(DataProvider.getInstance().getResortById(999));
		// A full sync also counts as a recent small sync, so none is due right after it.
		assertFalse(DataProvider.getInstance().smallSyncNeeded());
	}

	@Test
	public void smallSyncRunsAtMostOnceAnHour() throws Exception {
		assertTrue(TestSupport.fullSync());
		// just synced: no small sync
		DataProvider.getInstance().performSmallSync();
		// Right after a full sync, performSmallSync returns without starting anything, so the flag
		// stays false.
		assertFalse(DataProvider.getInstance().syncIsRunning);

		// Written with the app's own formatter so smallSyncNeeded can parse it; two hours is past
		// the one-hour limit.
		String twoHoursAgo = Constants.formatter.format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
		// commit writes synchronously, so the next check already sees the older time.
		prefs().edit().putString("last_small_sync_v1_2", twoHoursAgo).commit();
		assertTrue(DataProvider.getInstance().smallSyncNeeded());
		DataProvider.getInstance().performSmallSync();
		// The flag is set inside performSmallSync itself, before the work continues in the
		// background.
		assertTrue(DataProvider.getInstance().syncIsRunning);
		// the flag drops just before the sync time is stored
		assertTrue(TestSupport.waitFor(() -> !DataProvider.getInstance().syncIsRunning
				&& !twoHoursAgo.equals(prefs().getString("last_small_sync_v1_2", null)), 30000));
		// Once stored, the new time makes the check false again.
		assertFalse(DataProvider.getInstance().smallSyncNeeded());
		// a small sync only updates the stored resorts
		assertNotNull(DataProvider.getInstance().getResortById(509));
	}
}
