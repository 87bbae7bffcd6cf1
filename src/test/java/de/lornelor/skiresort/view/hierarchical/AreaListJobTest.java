/*
 * Opens the area list screen directly by intent, with a breadcrumb and a list type, skipping the
 * picker. The first test waits for the pager's four pages and checks the best list. It then
 * re-sorts that list through the sort dialog and opens a resort's detail. Next it ages the stored
 * sync time so the snow page shows its warning, and finally adds the shown page as a favourite
 * twice, so the second attempt is refused. The second test covers an area with no resorts, and a
 * screen created while DataProvider reports filling caches and destroyed before a later search
 * runs. latestMessage reads the newest alert dialog, so it must be called right after the action
 * that shows one.
 */
package de.lornelor.skiresort.view.hierarchical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.FavouriteHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.trans.RegionFavourite;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.detail.DetailJobTest;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;

/** J6: an area's lists (all, best, snow, weather), sorting, the "data not current" warning, the area as favourite. */
@RunWith(RobolectricTestRunner.class)
public class AreaListJobTest {

	static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void areaListsSortWarnAndBecomeAFavourite() throws Exception {
		assertTrue(TestSupport.fullSync());
		Intent intent = new Intent(SkiresortApplication.getAppContext(), HierarchicalAreaSearchDetailActivity.class);
		intent.putExtra("breadcrumb", "Europe");
		// The list type travels as the enum's ordinal, so the order of Listtype's constants
		// decides which list opens.
		intent.putExtra("listtype", HierarchicalAreaSearchDetailActivity.Listtype.lt_best.ordinal());
		HierarchicalAreaSearchDetailActivity activity = Robolectric.buildActivity(HierarchicalAreaSearchDetailActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.myfivepanelpager);
		// The pages are built off the main thread. waitFor polls until there are four, bounded by
		// 5000, and the idle afterwards gives the lists time to fill.
		assertTrue(TestSupport.waitFor(() -> pager.getAdapter().getCount() == 4, 5000));
		TestSupport.idleFor(300);

		// the requested list opens: best (with a test report), best first
		assertEquals(1, pager.getCurrentItem());
		// lt_best opened page 1, and the best list and its header live in that page.
		ListView best = (ListView) activity.findViewById(R.id.bestregionsListview);
		TextView bestTitle = (TextView) ((View) best.getParent()).findViewById(R.id.lblDetailHeaderTitle);
		// The title template holds §1 as a placeholder, filled here with 7 for Europe's best list.
		assertEquals(LanguageHelper.getLocalizedString(R.string.areasearch_bestskiregion).replace("§1", "7"), bestTitle.getText().toString());
		// Best-first order puts the item with id 507 at the top; after sorting by name, 509 leads
		// instead.
		assertEquals(507, best.getAdapter().getItemId(0));

		// sort by name
		activity.findViewById(R.id.imgSortSettings).performClick();
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		// Entry 1 of the sort dialog must be the localized sort-by-name text before it is clicked.
		assertEquals(LanguageHelper.getLocalizedString(R.string.list_sort_name), sort.getListView().getAdapter().getItem(1));
		shadowOf(sort).clickOnItem(1);
		// A short idle lets the adapter apply the new order.
		TestSupport.idleFor(100);
		assertEquals(509, best.getAdapter().getItemId(0));
		// The row view is null; only the position 0 and the id 509 of the new first row are
		// passed.
		best.performItemClick(null, 0, 509);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(SkiresortDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(509, detail.getIntExtra("region_id", -1));
		// The detail screen receives listtype 1, the same index as the best page in the pager.
		assertEquals(1, detail.getIntExtra("listtype", -1));

		// an hour later the snow report warns that its data is not current
		SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", 0).edit()
				.putString("last_small_sync_v1_2", Constants.formatter.format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L))).commit();
		// The sync time was stored two hours back (2 * 3600 * 1000 = 7,200,000 ms), formatted with
		// Constants.formatter. Switching to page 2, the snow list, makes that page read it.
		pager.setCurrentItem(2);
		TestSupport.idleFor(300);
		TextView snowTitle = (TextView) ((View) activity.findViewById(R.id.snowreportregionsListview).getParent()).findViewById(R.id.lblDetailHeaderTitle);
		// The same §1 placeholder, filled with 8 for the snow list.
		assertEquals(LanguageHelper.getLocalizedString(R.string.areasearch_snowreport).replace("§1", "8"), snowTitle.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.snow_warning_not_current).getVisibility());
		// The shown warning must equal the text ResortHelper builds for a null argument.
		assertEquals(ResortHelper.getNoCurrentDataWarning(null), ((TextView) activity.findViewById(R.id.snow_txt_warning_not_current)).getText().toString());

		// add the snow report of Europe as favourite, then once more
		View add = DetailJobTest.text(activity.getWindow().getDecorView(), activity.getString(R.string.layout_add_favourite));
		// DetailJobTest.text looks the button up by its visible text in the whole window; null
		// would mean the button is missing.
		assertNotNull(add);
		add.performClick();
		assertEquals(LanguageHelper.getLocalizedString(R.string.fav_added_list), latestMessage());
		// Only the region favourites are read. The first one must carry the intent's breadcrumb
		// and the list type of the page shown at the click.
		RegionFavourite fav = FavouriteHelper.getInstance().loadRegionFavourites().get(0);
		assertEquals("Europe", fav.breadcrumb_de);
		// The stored type is lt_snow, the page in view, not lt_best, which the screen was opened
		// with.
		assertEquals(HierarchicalAreaSearchDetailActivity.Listtype.lt_snow.ordinal(), fav.listType);
		// The same breadcrumb and list type again is refused, so the count stays at 1.
		add.performClick();
		assertEquals(LanguageHelper.getLocalizedString(R.string.fav_already_there_list), latestMessage());
		assertEquals(1, FavouriteHelper.getInstance().loadRegionFavourites().size());
	}

	/** An area without resorts: no page, no error, and the favourite button adds nothing; a list left while the caches fill stays closed after. */
	@Test
	public void emptyAreaAndListLeftWhileCachesFill() throws Exception {
		assertTrue(TestSupport.fullSync());
		Intent intent = new Intent(SkiresortApplication.getAppContext(), HierarchicalAreaSearchDetailActivity.class);
		// A breadcrumb that matches no resorts, and no list type extra.
		intent.putExtra("breadcrumb", "Atlantis");
		HierarchicalAreaSearchDetailActivity activity = Robolectric.buildActivity(HierarchicalAreaSearchDetailActivity.class, intent).setup().get();
		TestSupport.idleFor(500);
		// No resorts gives an adapter with zero pages.
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.myfivepanelpager)).getAdapter().getCount());
		// Whatever dialog the screen showed last must already be closed, so neither a wait nor an
		// error dialog stays open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The favourite button is still present, but on an empty area its click stores nothing.
		DetailJobTest.text(activity.getWindow().getDecorView(), activity.getString(R.string.layout_add_favourite)).performClick();
		assertEquals(0, FavouriteHelper.getInstance().loadRegionFavourites().size());

		// fillingCaches is true only during setup, so the screen is created while DataProvider
		// reports filling caches. It is reset before the search below.
		DataProvider.getInstance().fillingCaches = true;
		// putExtra changes the same intent object, replacing its breadcrumb with Europe.
		ActivityController<HierarchicalAreaSearchDetailActivity> left = Robolectric.buildActivity(HierarchicalAreaSearchDetailActivity.class, intent.putExtra("breadcrumb", "Europe")).setup();
		DataProvider.getInstance().fillingCaches = false;
		// The dialog this screen showed while created.
		Dialog wait = ShadowDialog.getLatestDialog();
		// The screen is left and destroyed before any search has run for it.
		left.pause().stop().destroy();
		// A search finishing after the screen is gone must not make it show another dialog, so the
		// latest dialog stays the same object.
		DataProvider.getInstance().performResortSearchForBreadcrumb("Tyrol");
		TestSupport.idleFor(500);
		assertSame(wait, ShadowDialog.getLatestDialog());
	}
}
