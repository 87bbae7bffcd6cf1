/*
 * Drives the resort detail screen under Robolectric once a full sync has filled the local store.
 * open starts the activity with the extras the lists pass and polls until the pager exists. page
 * and titles then move that pager so each page's fragment view can be read, while text and all
 * walk a view tree to find labels and widgets. Each test runs sync, open, read pages or click, and
 * then checks the latest dialog, the pager position or whether the activity is finishing.
 * DetailPagesTest and RoutingJobTest import these helpers statically.
 */
package de.lornelor.skiresort.view.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.SimpleFragmentAdapter;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchDetailActivity.Listtype;

/** J8: the resort detail pager, its pages, favourite, stored copy, list type and unknown resort. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobTest {

	/** Starts the detail screen as lists do ({region_id, listtype}) and waits for its pages. */
	public static SkiresortDetailActivity open(int regionId, Listtype listtype) throws Exception {
		// region_id is always put, but listtype only when given, as its ordinal; with no listtype
		// the pager starts at position 0, as the first test checks.
		Intent i = new Intent().putExtra("region_id", regionId);
		if (listtype != null)
			i.putExtra("listtype", listtype.ordinal());
		// setup() runs create, start and resume, but the pages appear later, so the activity is
		// only returned after the wait below.
		final SkiresortDetailActivity a = Robolectric.buildActivity(SkiresortDetailActivity.class, i).setup().get();
		// Polls for up to 20 seconds until the pager view exists, which is the sign that the pages
		// have been built.
		TestSupport.waitFor(() -> a.findViewById(R.id.detail_scrollview1) != null, 20000);
		return a;
	}

	/** Shows page k of the pager and returns its view. */
	public static View page(SkiresortDetailActivity a, int k) throws Exception {
		ViewPager p = (ViewPager) a.findViewById(R.id.detail_scrollview1);
		// Passing false skips the scroll animation so the page is current at once; the short idle
		// then lets the pager attach that page's fragment and create its view.
		p.setCurrentItem(k, false);
		TestSupport.idleFor(200);
		// Relies on the adapter's getItem(k) giving the fragment the pager shows; its view is only
		// there after the setCurrentItem and idle above.
		return ((Fragment) ((SimpleFragmentAdapter) p.getAdapter()).getItem(k)).getView();
	}

	/** The header titles of all pages (null for a page without header). */
	public static List<String> titles(SkiresortDetailActivity a) throws Exception {
		List<String> t = new ArrayList<String>();
		ViewPager p = (ViewPager) a.findViewById(R.id.detail_scrollview1);
		// The current position is saved because visiting every page moves the pager, and it is
		// restored at the end so callers reading getCurrentItem afterwards still see the page the
		// screen chose.
		int current = p.getCurrentItem();
		for (int k = 0; k < p.getAdapter().getCount(); k++) {
			TextView title = (TextView) page(a, k).findViewById(R.id.lblDetailHeaderTitle);
			// A page without the header title view (the last one for resort 501) adds null, so
			// list indices still match pager positions.
			t.add(title == null ? null : title.getText().toString());
		}
		page(a, current);
		return t;
	}

	/** The first visible view under root showing exactly this text, or null. */
	public static TextView text(View root, String text) {
		// Hidden or gone subtrees are skipped, so a label inside a closed info box is not found.
		if (root.getVisibility() != View.VISIBLE)
			return null;
		// The whole text must match exactly; text(root, "Slopes") does not match a view showing
		// "Slopes 40 km".
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		// Children are searched depth-first in child order, so the first match in layout order
		// wins.
		if (root instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) root).getChildCount(); k++) {
				TextView v = text(((ViewGroup) root).getChildAt(k), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** All views of the given type under root. */
	public static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Unlike text, visibility is ignored and the root itself counts; results are in
		// depth-first layout order, so get(2) is the third match.
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) root).getChildCount(); k++)
				found.addAll(all(((ViewGroup) root).getChildAt(k), type));
		return found;
	}

	/** Whether the image worker has put the loaded picture into the view (not its loading placeholder). */
	public static boolean loaded(android.widget.ImageView v) {
		// Null means nothing is set yet; a drawable whose class name ends in AsyncDrawable counts
		// as the placeholder; anything else counts as loaded.
		return v.getDrawable() != null && !v.getDrawable().getClass().getName().endsWith("AsyncDrawable");
	}

	/** The index of the page with this header title. */
	static int pageIndex(SkiresortDetailActivity a, String title) throws Exception {
		// Costs a full pass over all pages through titles, which restores the current page; -1
		// when no page carries the title.
		return titles(a).indexOf(title);
	}

	/**
	 * A ProgressDialog is an AlertDialog too, so this reads whichever dialog came last and must be
	 * called right after the action that showed the wanted message.
	 */
	static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void detailLoadsPagesAddsFavouriteAndReusesStoredCopy() throws Exception {
		// The sync must succeed first; the resorts opened in these tests (501, 505, 509, 510) come
		// from it.
		assertTrue(TestSupport.fullSync());
		SkiresortDetailActivity a = open(501, null);
		// The loading dialog was shown for the fetch and is already closed once the pages exist.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertEquals("Loading resort details…", shadowOf((ProgressDialog) progress).getMessage().toString());
		assertFalse(progress.isShowing());

		// Resort 501 has eight pages; the last has no header title and reads as null.
		assertEquals(java.util.Arrays.asList("Overview", "Trail map", "Test report", "Snow report", "Weather", "Webcams",
				"Accommodation", null), titles(a));
		assertEquals(0, ((ViewPager) a.findViewById(R.id.detail_scrollview1)).getCurrentItem());
		View overview = page(a, 0);
		assertEquals("Sonnalm Achensee", ((TextView) overview.findViewById(R.id.lblDetailHeaderResortName)).getText().toString());

		// The first click stores the favourite; the second click on the same button meets the
		// duplicate check and shows a different message.
		text(overview, "+ Favourite").performClick();
		assertEquals("Added to favorites.", latestMessage());
		text(overview, "+ Favourite").performClick();
		assertEquals("This ski resort is already one of your favorites.", latestMessage());

		// within 30 minutes the stored copy is shown without asking the server
		SkiresortDetailActivity again = open(501, null);
		// Because the stored copy is reused, no progress dialog is created and the field stays
		// null, yet all eight pages are still built.
		assertNull(again.mProgressDialog);
		assertEquals(8, ((ViewPager) again.findViewById(R.id.detail_scrollview1)).getAdapter().getCount());
	}

	@Test
	public void listtypeChoosesFirstPageOnlyWhenTheResortHasIt() throws Exception {
		assertTrue(TestSupport.fullSync());
		SkiresortDetailActivity a = open(501, Listtype.lt_weather);
		// titles restores the pager position before getCurrentItem is read, so this names the page
		// the weather list type selected.
		assertEquals("Weather", titles(a).get(((ViewPager) a.findViewById(R.id.detail_scrollview1)).getCurrentItem()));

		// 509 has a test report but no weather data: no weather page, so the weather list opens the overview
		a = open(509, Listtype.lt_weather);
		// Only five pages here, so positions shift: the test report sits at position 2.
		assertEquals(java.util.Arrays.asList("Overview", "Trail map", "Test report", "Snow report", "Accommodation"), titles(a));
		assertEquals(0, ((ViewPager) a.findViewById(R.id.detail_scrollview1)).getCurrentItem());
		// The best list type opens the test report, which is position 2 in the list above.
		a = open(509, Listtype.lt_best);
		assertEquals(2, ((ViewPager) a.findViewById(R.id.detail_scrollview1)).getCurrentItem());
	}

	@Test
	public void resortTheServerNoLongerKnowsGetsDeletedMessage() throws Exception {
		assertTrue(TestSupport.fullSync());
		// The stored copy of 510 is saved again under id 999, so the device holds a resort under
		// an id the sync never delivered.
		Resort stored = DataProvider.getInstance().getResortById(510);
		stored.region_id = 999;
		DataProvider.getInstance().saveResort(stored, null, false);

		Intent i = new Intent().putExtra("region_id", 999);
		SkiresortDetailActivity a = Robolectric.buildActivity(SkiresortDetailActivity.class, i).setup().get();
		// The wait skips the progress dialog, which is itself an AlertDialog and would otherwise
		// end the wait at once.
		assertTrue(TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The trailing newline is part of the message as shown.
		assertEquals("This ski resort is no longer available.\n", latestMessage());
		// The positive button ends the screen; the short idle lets queued work run before
		// isFinishing is checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleFor(100);
		assertTrue(a.isFinishing());
	}

	@Test
	public void resortNotStoredIsLoadedFromTheServer() throws Exception {
		assertTrue(TestSupport.fullSync());
		// Deletes the row of 510 directly through the ORM DAO so that the detail screen finds no
		// stored copy.
		com.j256.ormlite.dao.RuntimeExceptionDao<Resort, Integer> resorts = DataProvider.getHelper().getRuntimeExceptionDao(Resort.class);
		resorts.deleteById(510);
		// The server load yields the same three pages the stored copy of 510 gives elsewhere.
		assertEquals(java.util.Arrays.asList("Overview", "Snow report", "Accommodation"), titles(open(510, null)));
	}

	@Test
	public void resortWithoutDetailsShowsNoInformationNoticeInGermanAndEnglish() throws Exception {
		assertTrue(TestSupport.fullSync());
		SkiresortDetailActivity a = open(505, null);
		View overview = page(a, 0);
		// In the default English setting only the English notice text is present.
		assertNotNull(text(overview, "Unfortunately, we currently do not"));
		assertNull(text(overview, "Leider liegen uns noch keine"));

		// The language change only affects screens opened afterwards, so the resort is opened
		// again.
		LanguageHelper.setLanguage("de");
		a = open(505, null);
		overview = page(a, 0);
		assertNotNull(text(overview, "Hinweis"));
		assertNotNull(text(overview, "Leider liegen uns noch keine"));
		// closing the notice closes the screen
		overview.findViewById(R.id.btnDetailOverviewInfoBoxClose).performClick();
		// The finish happens within the click itself, with no idle in between.
		assertTrue(a.isFinishing());
	}
}
