/*
 * Checks the main screen's navigation and start-up prompts through Robolectric activity
 * controllers: tabs, options menu, back, gotoFunction, the settings round trip, recreation, the
 * sync hint and the rating prompt. assertTab is the shared check, in which the tab host's index,
 * the header title and the one added fragment among the four tags must all agree. The start-up
 * tests set SkiresortApplication.appIsActive to false before each build so it counts as a new
 * launch, and the rating tests rely on launches counting up within one test.
 */
package de.lornelor.skiresort.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.favourites.FavouritesActivity;

/** J3: the main screen's tabs, menu, settings entry, sync hint and rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	/**
	 * Indexed by tab position; TAB_TITLES and the tags in assertTab must keep this same order.
	 */
	static final Class<?>[] TAB_FRAGMENTS = { SearchActivity.class, FavouritesActivity.class, TippsActivity.class, ShakeItActivity.class };
	static final int[] TAB_TITLES = { R.string.search, R.string.favorites, R.string.tipps, R.string.shake_it };

	/** The title and the one fragment shown belong to tab k. */
	static void assertTab(SkiresortMainActivity main, int k) throws Exception {
		// Fragment changes after a click run on the main looper, so the test idles before looking.
		TestSupport.idleFor(100);
		assertEquals(k, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(main.getString(TAB_TITLES[k]), ((TextView) main.findViewById(R.id.header_title_text)).getText().toString());
		String[] tags = { "search", "favs", "tipps", "shake_it" };
		for (int i = 0; i < 4; i++) {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(tags[i]);
			// Only tab k's fragment may be added; the tag is the failure message, naming the wrong
			// fragment.
			assertEquals(tags[i], i == k, f != null && f.isAdded());
			if (i == k)
				assertEquals(TAB_FRAGMENTS[k], f.getClass());
		}
	}

	@Test
	public void tabsMenuAndSettings() throws Exception {
		ActivityController<SkiresortMainActivity> controller = Robolectric.buildActivity(SkiresortMainActivity.class).setup();
		SkiresortMainActivity main = controller.get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertTab(main, 0);
		// Visits every tab and ends on 0, so the menu loop below starts from search.
		for (int k : new int[] { 1, 2, 3, 0 }) {
			tabs.getTabWidget().getChildTabViewAt(k).performClick();
			assertTab(main, k);
		}
		// Menu items in reverse tab order, so item i must lead to tab 3 - i: shake_it to 3, search
		// to 0.
		int[] items = { R.id.menu_shake_it, R.id.menu_tipps, R.id.menu_favs, R.id.menu_search };
		for (int i = 0; i < 4; i++) {
			assertTrue(shadowOf(main).clickMenuItem(items[i]));
			assertTab(main, 3 - i);
		}
		// back on another tab leads to the search tab
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		assertTab(main, 2);
		// Back on tab 2 switches to search instead of closing main.
		main.onBackPressed();
		assertTab(main, 0);
		assertFalse(main.isFinishing());

		// a function chosen on a child screen (gotoFunction) is switched to on return
		controller.pause();
		// Set while paused, as a child screen would set it; the resume picks it up.
		SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_SHAKEIT;
		controller.resume();
		assertTab(main, 3);
		// -1 after resume shows the request was consumed and will not be applied again.
		assertEquals(-1, SkiresortApplication.gotoFunction);

		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_imprint));
		assertEquals(ImpressumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// settings: any result restarts main
		TextView title = (TextView) main.findViewById(R.id.header_title_text);
		((ViewGroup) title.getParent()).getChildAt(1).performClick();
		// Settings is started for a result, with request code 143.
		IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(143, settings.requestCode);
		// Even a cancelled result finishes main and starts a fresh SkiresortMainActivity.
		shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		assertEquals(SkiresortMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Recreated (as on rotation), the main screen shows the saved tab, and only that tab's fragment. */
	@Test
	public void recreationKeepsTheCurrentTab() throws Exception {
		ActivityController<SkiresortMainActivity> controller = Robolectric.buildActivity(SkiresortMainActivity.class).setup();
		// Tab 1 shows a non-default tab survives; tab 0 then shows the default tab also survives
		// after a change.
		for (int k : new int[] { 1, 0 }) {
			// Read from controller.get() each time, since recreate replaces the activity instance.
			controller.get().mTabHost.getTabWidget().getChildTabViewAt(k).performClick();
			assertTab(controller.get(), k);
			// recreate runs the save and restore cycle, so the tab must come back from saved
			// state.
			controller.recreate();
			assertTab(controller.get(), k);
		}
	}

	/** A fresh install is older than the server's force-sync date: the hint offers a sync, "update now" runs it. */
	@Test
	public void syncHintOnFreshInstall() throws Exception {
		// Marks the app inactive so this build is treated as a fresh start.
		SkiresortApplication.appIsActive = false;
		Robolectric.buildActivity(SkiresortMainActivity.class).setup();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(hint.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_hint_text_1), shadowOf(hint).getMessage().toString());
		// SYNC_NR_HINTS counts the hints shown so far: 1 after the first.
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("skiresort_prefs", 0).getInt("SYNC_NR_HINTS", 0));
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling 50 ms lets the click close the dialog and start the sync.
		TestSupport.idleFor(50);
		assertFalse(hint.isShowing());
		// The sync is running right after the click.
		assertTrue(DataProvider.getInstance().syncIsRunning);
		// the sync clears syncIsRunning before it stores its time, so the test waits for the time
		assertTrue(TestSupport.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("skiresort_prefs", 0).getString("last_full_sync_v_1_2", null) != null, 30000));
	}

	/** Starts main as a new launch of the app and returns the rating prompt if it shows. */
	static Dialog launchShowingRating() throws Exception {
		SkiresortApplication.appIsActive = false;
		Robolectric.buildActivity(SkiresortMainActivity.class).setup();
		// Idles so a prompt shown after setup is among the shown dialogs.
		TestSupport.idleFor(100);
		Dialog rating = null;
		// The prompt is a plain Dialog, so the exact class check leaves out AlertDialogs such as
		// the sync hint; the last one found wins.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.getClass() == Dialog.class && d.isShowing())
				rating = d;
		return rating;
	}

	/** The rating prompt comes at the third launch; "no, thanks" keeps it away. */
	@Test
	public void ratingPromptFromThirdLaunch() throws Exception {
		for (int launch = 1; launch <= 4; launch++) {
			Dialog rating = launchShowingRating();
			// Only launch 3 shows it; after "no, thanks" launch 4 shows nothing.
			assertEquals("launch " + launch, launch == 3, rating != null);
			if (rating != null) {
				String app = RuntimeEnvironment.getApplication().getString(R.string.app_name);
				assertEquals(RuntimeEnvironment.getApplication().getString(R.string.apprater_rate, app), shadowOf(rating).getTitle().toString());
				// The prompt's buttons sit in the first child of the content view; child 3 is "no,
				// thanks".
				ViewGroup buttons = (ViewGroup) rating.findViewById(android.R.id.content);
				buttons = (ViewGroup) buttons.getChildAt(0);
				assertEquals(RuntimeEnvironment.getApplication().getString(R.string.apprater_no_thanks), ((TextView) buttons.getChildAt(3)).getText().toString());
				buttons.getChildAt(3).performClick();
				assertFalse(rating.isShowing());
			}
		}
	}

	/** Back closes the rating prompt, which comes again at the next launch; "rate" without a store app closes it too. */
	@Test
	public void ratingPromptAfterBackAndWithoutStoreApp() throws Exception {
		// checkActivities makes starting an activity that nothing resolves throw, as on a device
		// without a store app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int launch = 1; launch <= 4; launch++) {
			Dialog rating = launchShowingRating();
			// Back is not a refusal, so the prompt shows at launch 3 and again at launch 4.
			assertEquals("launch " + launch, launch >= 3, rating != null);
			if (launch == 3)
				rating.onBackPressed();
			if (launch == 4)
				((ViewGroup) ((ViewGroup) rating.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
			TestSupport.idleFor(50);
			// Holds for every launch, with a prompt or without one.
			assertFalse(rating != null && rating.isShowing());
		}
	}
}
