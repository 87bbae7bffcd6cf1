/*
 * Runs the sponsor splash launcher and the landing page on a German device. Without a sync there
 * is no sponsor, and the splash forwards to main at once. After fullSync, the test waits for the
 * downloaded splash image. It then checks the 4 second timer, the 3 minute repeat guard kept in
 * LAST_SPLASH_TIMESTAMP, leaving before the timer runs out, and tapping through to the landing
 * page and its back key and menu. next consumes one queued start per call, so each check takes
 * exactly the start it expects, and null means nothing was started. Zeroing LAST_SPLASH_TIMESTAMP
 * makes the last splash look long past, so the following launch shows it again.
 */
package de.lornelor.skiresort.view.sponsor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.view.SkiresortMainActivity;

/** J1 the launcher splash and J2 the sponsor landing page, on a German device (the sponsor is off in English). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class SponsorJobsTest {

	/** The next activity the app started (from any thread), or null. */
	static String next() {
		// Reads the application's queue rather than one activity's, so starts made by any activity
		// appear here; each call removes the intent it returns.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** J1 without sponsor: the launcher goes straight on to the main screen. */
	@Test
	public void sponsorInactiveGoesStraightToMain() {
		// No sync has run, so the splash finishes during setup and never shows its image view.
		SponsorSplashActivity splash = Robolectric.buildActivity(SponsorSplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		assertNull(splash.findViewById(R.id.sponsor_splash_image));
		assertEquals(SkiresortMainActivity.class.getName(), next());
	}

	/** J1 and J2: after a sync the server's sponsor is active: splash 4 s then main, not again within 3 min; tap opens the landing page. */
	@Test
	public void activeSponsorSplashThenMainAndLandingPage() throws Exception {
		assertTrue(TestSupport.fullSync());
		// The image is downloaded after the sync; waitFor bounds the wait at 20000.
		final File splashFile = new File(SkiresortApplication.getCacheDirectory() + "/sponsor/sponsor_splash.png");
		assertTrue(TestSupport.waitFor(() -> splashFile.exists(), 20000));

		SponsorSplashActivity splash = Robolectric.buildActivity(SponsorSplashActivity.class).setup().get();
		ImageView image = (ImageView) splash.findViewById(R.id.sponsor_splash_image);
		assertNotNull(image);
		// The view must hold a decoded bitmap, not just exist.
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		assertFalse(splash.isFinishing());
		// After 3000 of idle time nothing has started yet. The timer fires at 4 s, within the
		// following wait of up to 3000 more.
		TestSupport.idleFor(3000);
		assertNull(next());
		final String[] started = new String[1];
		// The lambda stores each polled result in started[0], because the successful poll consumes
		// the intent and would otherwise lose it.
		assertTrue(TestSupport.waitFor(() -> (started[0] = next()) != null, 3000));
		assertTrue(splash.isFinishing());
		assertEquals(SkiresortMainActivity.class.getName(), started[0]);

		// shown 4 s ago: the next launch within 3 minutes goes straight to main
		SponsorSplashActivity again = Robolectric.buildActivity(SponsorSplashActivity.class).setup().get();
		// This launch falls within 3 minutes of the splash just shown, so it finishes at once.
		assertTrue(again.isFinishing());
		assertEquals(SkiresortMainActivity.class.getName(), next());

		// left (home key) before its 4 s, the splash opens nothing; back in the app (within 3 minutes) main opens
		splash.getSharedPreferences("skiresort_prefs", 0).edit().putLong("LAST_SPLASH_TIMESTAMP", 0).commit();
		// Pausing right after setup stands for the home key before the 4 s have passed.
		ActivityController<SponsorSplashActivity> left = Robolectric.buildActivity(SponsorSplashActivity.class).setup().pause();
		// 4500 passes the 4 s mark, yet the paused splash starts nothing.
		TestSupport.idleFor(4500);
		assertNull(next());
		left.resume();
		assertEquals(SkiresortMainActivity.class.getName(), next());

		// J2: tapping the splash (3 minutes later) opens the landing page, the timer no longer opens main
		splash.getSharedPreferences("skiresort_prefs", 0).edit().putLong("LAST_SPLASH_TIMESTAMP", 0).commit();
		splash = Robolectric.buildActivity(SponsorSplashActivity.class).setup().get();
		// The tap starts the landing page and finishes the splash.
		splash.findViewById(R.id.sponsor_splash_image).performClick();
		assertTrue(splash.isFinishing());
		// The tap is recorded both as a for-result start on the splash and in the application's
		// queue that next reads.
		IntentForResult landing = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(SponsorLandingPageActivity.class.getName(), next());
		// The request code the splash uses when starting the landing page.
		assertEquals(18723, landing.requestCode);
		// Idling past 4 s shows that the timer was cancelled by the tap.
		TestSupport.idleFor(4500);
		assertNull(next());

		// the landing page shows the downloaded page
		SponsorLandingPageActivity page = Robolectric.buildActivity(SponsorLandingPageActivity.class, landing.intent).setup().get();
		// Built from the splash's own intent, so the page takes the splash path.
		WebView web = (WebView) page.findViewById(R.id.sponsor_landing_page);
		String data = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The page is loaded as a string with the sponsor cache folder as base URL, so its
		// relative references resolve to the downloaded files.
		assertEquals("file://" + SkiresortApplication.getCacheDirectory() + "/sponsor/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(data, data.contains("<h1>Sponsor</h1>"));
		// back key from the splash's page leads on to main
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertEquals(SkiresortMainActivity.class.getName(), next());
		// so does a menu item, and main opens the chosen tab
		page = Robolectric.buildActivity(SponsorLandingPageActivity.class, landing.intent).setup().get();
		// clickMenuItem returns true only if the activity handled the item.
		assertTrue(shadowOf(page).clickMenuItem(R.id.menu_tipps));
		assertTrue(page.isFinishing());
		assertEquals(SkiresortMainActivity.class.getName(), next());
		// A fresh main screen opens the chosen function's tab; GOTO_FUNCTION_TIPPS also serves as
		// the tab index.
		SkiresortMainActivity mainScreen = Robolectric.buildActivity(SkiresortMainActivity.class).setup().get();
		assertEquals(SkiresortApplication.GOTO_FUNCTION_TIPPS, ((TabHost) mainScreen.findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	/** J2 as the header logo opens it (not from the splash), with the bundled page: viewport fitted to the screen; menu items hand their function to main (gotoFunction, RESULT_OK); the imprint opens over it. */
	@Test
	public void landingPageMenuAndBack() {
		// CALLED_FROM_SPLASH false is the path taken when the header logo opens the page.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SponsorLandingPageActivity.class).putExtra("CALLED_FROM_SPLASH", false);
		SponsorLandingPageActivity page = Robolectric.buildActivity(SponsorLandingPageActivity.class, intent).setup().get();
		String data = shadowOf((WebView) page.findViewById(R.id.sponsor_landing_page)).getLastLoadDataWithBaseURL().data;
		// The viewport width must be the device width in pixels; initial-scale follows but its
		// value is not checked.
		assertTrue(data, data.contains("<meta name=\"viewport\" content=\"width=" + page.getResources().getDisplayMetrics().widthPixels + ", initial-scale="));
		// the page's lines keep their breaks
		assertTrue(data, data.contains("<title>Sponsor</title>\n<style>"));
		assertTrue(shadowOf(page).clickMenuItem(R.id.menu_imprint));
		// The imprint is started by class name, and the page stays open beneath it.
		assertEquals("de.lornelor.skiresort.view.ImpressumActivity", next());
		assertFalse(page.isFinishing());
		// Off the splash path, a menu item sets the static gotoFunction and returns RESULT_OK
		// rather than starting main itself.
		assertTrue(shadowOf(page).clickMenuItem(R.id.menu_tipps));
		assertEquals(SkiresortApplication.GOTO_FUNCTION_TIPPS, SkiresortApplication.gotoFunction);
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
		// gotoFunction is static and outlives this test, so it is set back to -1.
		SkiresortApplication.gotoFunction = -1;

		page = Robolectric.buildActivity(SponsorLandingPageActivity.class, intent).setup().get();
		page.onBackPressed();
		assertTrue(page.isFinishing());
		// Back on this path finishes the page without starting anything.
		assertNull(next());
	}
}
