/*
 * Walks the detail pages of resort 501 and checks what each tap does, reading results from views
 * and from Robolectric's queue of started activities. The overview's rows all fill one shared info
 * box, found once and reused, and rows are located by their exact visible text through
 * DetailJobTest's helpers. Activities a tap would start are not run automatically: next pops the
 * Intent, and where the target screen matters the test builds that activity from the same Intent.
 * Some tests first edit the stored copy so that reopening within the reuse window shows the edited
 * data.
 */
package de.lornelor.skiresort.view.detail;

import static de.lornelor.skiresort.view.detail.DetailJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.UnterkunftActivity;
import de.lornelor.skiresort.view.common.ImageGalleryActivity;
import de.lornelor.skiresort.view.common.RatingStarsImageView;

/** J8a-h: the detail pages of resort 501 (which has every kind of data), and pages left out for resorts without it. */
@RunWith(RobolectricTestRunner.class)
public class DetailPagesTest {

	static Intent next(SkiresortDetailActivity a) {
		// Pops the next queued Intent, or null when nothing was started; each call consumes one,
		// so it is called once per tap.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void overviewInfoBoxes() throws Exception {
		assertTrue(TestSupport.fullSync());
		SkiresortDetailActivity a = open(501, null);
		View o = page(a, 0);
		// One box holds the content of whichever row was tapped last.
		View box = o.findViewById(R.id.layDetailOverviewInfoBoxContent);

		text(o, "Slopes").performClick();
		// isShown is true only when the box and all its ancestors are visible.
		assertTrue(box.isShown());
		assertNotNull(text(box, "40%"));
		assertNotNull(text(box, "20%"));
		assertEquals(1, all(box, PieChartView.class).size());
		o.findViewById(R.id.btnDetailOverviewInfoBoxClose).performClick();
		// Once the box is hidden, text() no longer searches inside it.
		assertFalse(box.isShown());

		text(o, "Lifts").performClick();
		assertNotNull(text(box, "12"));
		text(o, "Ski passes").performClick();
		assertNotNull(text(box, "59.50 EUR"));
		text(o, "Operating times").performClick();
		assertNotNull(text(box, "Current season"));
		text(o, "Description").performClick();
		assertNotNull(text(box, "Family-friendly ski resort with wide slopes."));
		text(o, "Contact").performClick();
		assertNotNull(text(box, "Bergbahnen 501 GmbH"));
		// Tapping the number starts an Intent whose data is tel: followed by the number as
		// displayed, spaces included.
		text(box, "+43 5244 501").performClick();
		assertEquals("tel:+43 5244 501", next(a).getDataString());

		// media: video thumbnail plus the three pictures; a picture opens the gallery at its place
		text(o, "Videos / Images").performClick();
		// Pictures load in the background; the wait ends when no ImageView in the box still holds
		// the placeholder.
		assertTrue(TestSupport.waitFor(() -> all(box, ImageView.class).stream().allMatch(DetailJobTest::loaded), 10000));
		assertEquals(4, all(box, ImageView.class).size());
		all(box, ImageView.class).get(2).performClick();
		Intent gallery = next(a);
		assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// The third ImageView is the second picture, so the gallery starts at index 1: the video
		// thumbnail at view 0 is not part of the picture URL list.
		assertEquals(1, gallery.getIntExtra("initImgId", -1));
		assertEquals(Arrays.asList("http://api.example/v6/bilder/resort_501_1.jpg", "http://api.example/v6/bilder/resort_501_2.jpg",
				"http://api.example/v6/bilder/resort_501_3.jpg"), gallery.getStringArrayListExtra("imgUrls"));

		text(o, "Directions").performClick();
		Intent routing = next(a);
		assertEquals(SkiresortDetailRoutingActivity.class.getName(), routing.getComponent().getClassName());
		assertEquals(501, routing.getIntExtra("region_id", 0));
	}

	/** A stored copy without the year-round flag, with a ski pass of a thousand or more (English grouping by comma). */
	@Test
	public void overviewWithoutYearRoundFlagAndAThousandEuroPass() throws Exception {
		assertTrue(TestSupport.fullSync());
		Resort r = DataProvider.getInstance().getResortById(501, true);
		r.saison_ganzjaehrig = null;
		r.skipass_erw_1t_hs = "1000";
		// The fresh timestamp keeps the copy within the reuse window, so reopening shows these
		// edited values rather than loading again.
		r.zeitpunkt_aktualisierung = new java.util.Date();
		r.offline = true;
		DataProvider.getInstance().saveResort(r, null, false);
		View o = page(open(501, null), 0);
		View box = o.findViewById(R.id.layDetailOverviewInfoBoxContent);
		text(o, "Operating times").performClick();
		// Without the year-round flag, the operating times still show the current season.
		assertNotNull(text(box, "Current season"));
		text(o, "Ski passes").performClick();
		// 1000 is shown with two decimals and a comma grouping the thousands, as English
		// formatting does.
		assertNotNull(text(box, "1,000.00 EUR"));
	}

	@Test
	public void planTestReportSnowReportAndWeather() throws Exception {
		assertTrue(TestSupport.fullSync());
		SkiresortDetailActivity a = open(501, null);

		// Pages are found by header title rather than position, so this does not depend on which
		// pages a resort has.
		final ImageView preview = (ImageView) page(a, pageIndex(a, "Trail map")).findViewById(R.id.imgDetailPlanThumb);
		assertTrue(TestSupport.waitFor(() -> loaded(preview), 10000));
		preview.performClick();
		Intent plan = next(a);
		// The tap's Intent carries the full plan URL, and the plan screen is then built from that
		// same Intent.
		assertEquals("http://api.example/v6/pistenplaene/pistenplan_501.jpg", plan.getStringExtra("planUrl"));
		SkiresortDetailPlanWebview w = Robolectric.buildActivity(SkiresortDetailPlanWebview.class, plan).setup().get();
		assertNotNull(text(w.getWindow().getDecorView(), "Sonnalm Achensee"));
		// The WebView is given HTML data rather than a URL, with the plan image as an img src in
		// single quotes.
		assertTrue(shadowOf((WebView) w.findViewById(R.id.webView1)).getLastLoadData().data
				.contains("src='http://api.example/v6/pistenplaene/pistenplan_501.jpg'"));

		View test = page(a, pageIndex(a, "Test report"));
		assertNotNull(text(test, "Overall rating: 4.3 of 5 stars"));
		// The test report's content holds eighteen star-rating views.
		assertEquals(18, all(test.findViewById(R.id.detailTestreportContent), RatingStarsImageView.class).size());
		assertNotNull(text(test, "Environmental friendliness"));

		assertNotNull(text(page(a, pageIndex(a, "Snow report")), "10 of 12 lifts open"));

		View weather = page(a, pageIndex(a, "Weather"));
		// Five day tabs, starting with Sunday in this data.
		for (String day : new String[] { "Sun", "Mon", "Tue", "Wed", "Thu" })
			assertNotNull(day, text(weather, day));
		assertNotNull(text(weather, "Sun, 12/01"));
		assertNotNull(text(weather, "Mountain"));
		assertNotNull(text(weather, "1840 m"));
		assertNotNull(text(weather, "Valley"));
		assertNotNull(text(weather, "970 m"));
		((View) text(weather, "Mon").getParent()).performClick();
		TestSupport.idleFor(1500);
		assertNotNull(text(weather, "Mon, 12/02"));
		// Only the chosen day's details are visible: Sunday's date has left the visible tree.
		assertNull(text(weather, "Sun, 12/01"));

		// 510 has no plan, test, weather or details; 508's open state is unknown: no snow report
		assertEquals(Arrays.asList("Overview", "Snow report", "Accommodation"), titles(open(510, null)));
		// Resort 508 keeps its trail map but loses the snow report, so leaving out each page
		// depends on its own data.
		assertEquals(Arrays.asList("Overview", "Trail map", "Accommodation"), titles(open(508, null)));
	}

	@Test
	public void weatherIconsOfUnknownCodeAndValleyNight() throws Exception {
		assertTrue(TestSupport.fullSync());
		// This first open stores a fresh copy, which the open below reuses.
		open(501, null);
		// the stored copy, shown again within 30 minutes: day 1 with a code that has no icon, day and valley nights apart
		Resort r = DataProvider.getInstance().getResortById(501, true);
		// Day 1's daytime code is set to one that has no icon.
		r.wetterdaten.get(0).id_w_tag_b = 99;
		// The raw weather JSON is edited too, giving the mountain and the valley different night
		// codes, 3 and 7, so the icon shown reveals which part was read.
		JsonArray days = new JsonParser().parse(r.wetterdata).getAsJsonArray();
		days.get(0).getAsJsonObject().getAsJsonObject("berg").addProperty("w_nacht", "3");
		days.get(0).getAsJsonObject().getAsJsonObject("tal").addProperty("w_nacht", "7");
		r.wetterdata = days.toString();
		DataProvider.getInstance().saveResort(r, null, false);

		SkiresortDetailActivity a = open(501, null);
		View weather = page(a, pageIndex(a, "Weather"));
		// An unknown code leaves the image without any drawable rather than showing a fallback.
		assertNull(((ImageView) weather.findViewById(R.id.detailWeatherImageDay1)).getDrawable());
		ImageView valleyNight = (ImageView) weather.findViewById(R.id.detailWeatherValley).findViewById(R.id.detailWeatherImgNight);
		// Comparing the bitmaps pixel by pixel with night icon 7 shows that the valley uses its
		// own code, not the mountain's 3.
		assertTrue(((BitmapDrawable) valleyNight.getDrawable()).getBitmap()
				.sameAs(((BitmapDrawable) a.getResources().getDrawable(R.drawable.weather_night_7)).getBitmap()));
	}

	@Test
	public void livestreamLookupOpensNothingOnceTheScreenIsLeft() throws Exception {
		assertTrue(TestSupport.fullSync());
		// Built through the controller rather than open(), so the test can drive the lifecycle
		// down to destroy itself.
		ActivityController<SkiresortDetailActivity> c = Robolectric.buildActivity(SkiresortDetailActivity.class,
				new Intent().putExtra("region_id", 501)).setup();
		SkiresortDetailActivity a = c.get();
		TestSupport.waitFor(() -> a.findViewById(R.id.detail_scrollview1) != null, 20000);
		View cams = page(a, pageIndex(a, "Webcams"));
		// A one-slot array lets the lambda record a crash from any thread.
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception left uncaught on a thread is recorded here so the test can assert on it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			((View) text(cams, "Gipfel Sonnalm, Maurach (1,840 m)").getParent()).performClick();
			// The screen is torn down while the stream lookup is still pending; the 3 second idle
			// gives that lookup time to finish after destroy.
			c.pause().stop().destroy();
			TestSupport.idleFor(3000);
		} finally {
			// The previous handler is restored even when a step throws, so later tests are
			// unaffected.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNull(crash[0]);
		// Nothing is started once the screen is gone.
		assertNull(next(a));
	}

	@Test
	public void webcamsLivestreamAccommodationsAndTips() throws Exception {
		assertTrue(TestSupport.fullSync());
		SkiresortDetailActivity a = open(501, null);

		View cams = page(a, pageIndex(a, "Webcams"));
		((View) text(cams, "Maurach valley station").getParent()).performClick();
		Intent gallery = next(a);
		// The tapped webcam is image 1 of the two webcam images passed to the gallery.
		assertEquals(1, gallery.getIntExtra("initImgId", -1));
		assertEquals(2, gallery.getStringArrayListExtra("imgUrls").size());
		((View) text(cams, "Gipfel Sonnalm, Maurach (1,840 m)").getParent()).performClick();
		// A live cam shows a progress dialog instead of opening the gallery.
		assertEquals("Connecting to live stream…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// the stream page, read from the server once the WebView has loaded it, gives the player's file
		final Intent[] stream = new Intent[1];
		// The assignment inside the condition keeps the Intent that ended the wait, because next()
		// consumes it and a second call would return null.
		assertTrue(TestSupport.waitFor(() -> (stream[0] = next(a)) != null, 10000));
		assertEquals(SkiresortDetailLivestream.class.getName(), stream[0].getComponent().getClassName());
		SkiresortDetailLivestream player = Robolectric.buildActivity(SkiresortDetailLivestream.class, stream[0]).setup().get();
		assertNotNull(text(player.getWindow().getDecorView(), "Sonnalm Achensee"));
		// The player is given the video file path taken from the stream page.
		assertEquals("http://api.example/v6/video/9001.mp4",
				shadowOf((VideoView) player.findViewById(R.id.detailLivestreamVideo)).getVideoPath());

		View stays = page(a, pageIndex(a, "Accommodation"));
		((View) text(stays, "Pension Alpenrose").getParent().getParent()).performClick();
		Intent unterkunft = next(a);
		assertEquals(UnterkunftActivity.class.getName(), unterkunft.getComponent().getClassName());
		assertEquals(501, unterkunft.getIntExtra("region_id", 0));
		assertEquals(1, unterkunft.getIntExtra("numIndex", -1));
		((View) text(stays, "Book accommodation").getParent().getParent()).performClick();
		// The booking row opens a choice dialog of stations; picking the first starts a view
		// Intent to a hotel-search address.
		AlertDialog lifts = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = lifts.getListView();
		assertEquals("Valley station Maurach, Maurach", items.getAdapter().getItem(0));
		shadowOf(items).performItemClick(0);
		assertTrue(next(a).getDataString().startsWith("http://www.booking.com/searchresults.html?aid="));

		// tips: the premium customers 501 and 504; a tile opens that resort instead of this one
		View tips = page(a, titles(a).size() - 1);
		assertEquals(2, all(tips, ResortImageView.class).size());
		text(tips, "Winter package in resort 504").performClick();
		// Tapping another resort's tile finishes this screen and opens the detail of 504.
		assertTrue(a.isFinishing());
		assertEquals(504, next(a).getIntExtra("region_id", 0));

		// a premium customer that can't be read: the tips page stays empty
		DataProvider.getHelper().getWritableDatabase().execSQL("update resort set zeitpunkt_aktualisierung = ? where region_id = ?", new Object[] { "broken", 504 });
		SkiresortDetailActivity again = open(501, null);
		// Resort 501, the other premium customer, gets no tile either: one unreadable resort
		// empties the whole page.
		assertEquals(0, all(page(again, titles(again).size() - 1), ResortImageView.class).size());
	}
}
