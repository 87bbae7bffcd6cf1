/*
 * Checks the settings and imprint screens by clicking their views and reading the intents and
 * dialogs that Robolectric records. The language test loops through two switches. Each time it
 * picks an item in the latest alert dialog, follows the restart intent into a fresh settings
 * activity, and builds a new main screen to check the header language. The sync test clicks "sync
 * now", waits for the button to be enabled again, and compares the label with the time stored in
 * shared preferences. It then marks both networks disconnected and expects a dialog and no running
 * sync. The imprint test reads the header, the loaded asset page and the feedback chooser intent.
 */
package de.lornelor.skiresort.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.FormatHelper;
import de.lornelor.skiresort.providers.DataProvider;

/** J14 settings (language, sync now, offline) and J15 the imprint with feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsImprintJobsTest {

	/**
	 * Reads the text of the TextView with this id. It throws ClassCastException if the id names a
	 * view of another type, and NullPointerException if no view has that id.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** English to German: settings restarts itself, and then it and the main screen speak German; back to English. */
	@Test
	public void switchLanguage() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The run starts in English, so the steps go to German first and then back to English.
		assertEquals("English", text(settings, R.id.lblSettingsLanguageValue));
		// Each step holds three things: the dialog item index, the label expected afterwards, and
		// the main screen's header title in that language.
		for (String[] step : new String[][] { { "0", "Deutsch", "Suche" }, { "1", "English", "Search" } }) {
			((View) settings.findViewById(R.id.lblSettingsLanguageValue).getParent()).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(Integer.parseInt(step[0]));
			// Picking a language finishes the current settings screen. Its restart intent is used
			// to build the next screen, so that screen is created with the new language.
			assertTrue(settings.isFinishing());
			Intent restart = shadowOf(settings).getNextStartedActivity();
			assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
			settings = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
			assertEquals(step[1], text(settings, R.id.lblSettingsLanguageValue));
			// A newly built main screen shows that the choice reaches beyond the settings screen.
			SkiresortMainActivity main = Robolectric.buildActivity(SkiresortMainActivity.class).setup().get();
			assertEquals(step[2], text(main, R.id.header_title_text));
		}
	}

	/** "Sync now" runs a full sync, disabled while it runs, then shows its time; offline it says so and starts none. */
	@Test
	public void syncNowAndOffline() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		String before = text(settings, R.id.lblSettingsLastSyncValue);
		settings.findViewById(R.id.btnSyncNow).performClick();
		// A short idle lets the click handler start the sync and disable the button before the
		// checks.
		TestSupport.idleFor(50);
		assertFalse(settings.findViewById(R.id.btnSyncNow).isEnabled());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsProgressSync).getVisibility());
		// the sync's end, told after its time is stored, enables the button again
		assertTrue(TestSupport.waitFor(() -> settings.findViewById(R.id.btnSyncNow).isEnabled(), 30000));
		// The stored value is read straight from the preferences file and parsed with the app's
		// shared formatter. The label must match formatDateWithTime of exactly that instant.
		String stored = settings.getSharedPreferences("skiresort_prefs", 0).getString("last_full_sync_v_1_2", null);
		Date last = Constants.formatter.parse(stored);
		// Two minutes of slack allow for a slow sync while still proving the stored time comes
		// from this run.
		assertTrue(stored, System.currentTimeMillis() - last.getTime() < 120000);
		assertEquals(FormatHelper.formatDateWithTime(last), text(settings, R.id.lblSettingsLastSyncValue));
		assertNotEquals(before, text(settings, R.id.lblSettingsLastSyncValue));

		// Both Wi-Fi and mobile are set to disconnected, so no network type is left for the
		// connectivity check.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		settings.findViewById(R.id.btnSyncNow).performClick();
		// Checked right after the click with no idle: offline, the click must not start the sync
		// at all.
		assertFalse(DataProvider.getInstance().syncIsRunning);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(settings.getString(R.string.no_network_connection), shadowOf(info).getMessage().toString());
	}

	/** J15: the imprint page of the language, the version in the header, feedback opens a mail chooser. */
	@Test
	public void imprintAndFeedback() {
		ImpressumActivity imprint = Robolectric.buildActivity(ImpressumActivity.class).setup().get();
		String version = SkiresortApplication.getVersion();
		// The header title joins the localized imprint title with " (V", the version and ")".
		assertEquals(imprint.getString(R.string.layout_imprint_title) + " (V" + version + ")", text(imprint, R.id.header_title_text));
		// English is the current language, so the English imprint asset is the one loaded.
		assertEquals("file:///android_asset/impressum_en.html", shadowOf((WebView) imprint.findViewById(R.id.impressumWebView)).getLastLoadedUrl());
		((ViewGroup) imprint.findViewById(R.id.header_title_text).getParent()).getChildAt(1).performClick();
		Intent chooser = shadowOf(imprint).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent as its EXTRA_INTENT, so it is unpacked before
		// the checks.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(V" + version + ")"));
	}
}
