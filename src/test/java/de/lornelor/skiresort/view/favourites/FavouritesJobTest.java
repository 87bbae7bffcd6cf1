/*
 * Exercises the favourites tab of the main screen, whose list holds a header and an add row for
 * resorts and another pair for areas, with favourites between them. The main activity and its list
 * live in fields set by openFavouritesTab. addResortThroughSearch and addArea play the whole round
 * trip: build or fake the started screen, pick a result, hand it back with receiveResult, then
 * return the message of the dialog that follows. Row positions shift as favourites are added, so
 * tests pass explicit add-row indices. Further tests check that piste map files are closed and
 * removed, and that each kind is capped at twenty.
 */
package de.lornelor.skiresort.view.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.helpers.FavouriteHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.trans.RegionFavourite;
import de.lornelor.skiresort.model.trans.ResortFavourite;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.SkiresortMainActivity;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchActivity;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchDetailActivity;

/** J13: the favourites tab. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobTest {

	/**
	 * Set by openFavouritesTab, which every test using the helpers must call first.
	 */
	SkiresortMainActivity main;
	ListView list;

	void openFavouritesTab() throws Exception {
		assertTrue(TestSupport.fullSync());
		main = Robolectric.buildActivity(SkiresortMainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// the tab's fragment gets its view now, as a device handles the tap after runnables already queued
		main.getSupportFragmentManager().executePendingTransactions();
		// A further idle lets the fragment fill its list before the list is looked up.
		TestSupport.idleFor(500);
		list = (ListView) main.findViewById(R.id.lvFavouritesList);
	}

	/** Taps a row and returns the screen it starts. */
	Intent click(int pos) {
		// Runs the list's click handling with no row view; pos serves as both position and id.
		list.performItemClick(null, pos, pos);
		return shadowOf(main).getNextStartedActivity();
	}

	String addResortThroughSearch(int addRow, String query) throws Exception {
		Intent search = click(addRow);
		FavouriteSearchActivity fs = Robolectric.buildActivity(FavouriteSearchActivity.class, search).setup().get();
		fs.txtQuery.setText(query);
		ListView results = (ListView) fs.findViewById(R.id.lvSearchResultList);
		// The search runs in the background; the first result is picked once at least one exists.
		assertTrue(TestSupport.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0, 10000));
		results.performItemClick(null, 0, 0);
		assertTrue(fs.isFinishing());
		// The search screen only sets a result, and receiveResult hands it to the main activity
		// the way a real return would.
		shadowOf(main).receiveResult(search, shadowOf(fs).getResultCode(), shadowOf(fs).getResultIntent());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	String addArea(int addRow, String breadcrumb) throws Exception {
		Intent browse = click(addRow);
		assertEquals(HierarchicalAreaSearchActivity.class.getName(), browse.getComponent().getClassName());
		assertTrue(browse.getBooleanExtra("rbc4f", false));
		// The earlier dialog is kept so the wait can tell a new dialog from it.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(main).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("breadcrumb", breadcrumb));
		// after the "please wait" dialog comes the list-type dialog
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 5000));
		// the list-type dialog: all, best, snow, weather
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The message shown after picking a list type tells whether the area was added.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addOpenAndRemoveFavouritesWithOfflinePistePlan() throws Exception {
		openFavouritesTab();
		// rows: resorts header, "add resort", areas header, "add area"
		assertEquals(4, list.getAdapter().getCount());
		// With no favourites yet, the add-resort row is position 1.
		assertEquals(LanguageHelper.getLocalizedString(R.string.fav_added), addResortThroughSearch(1, "Sonnalm"));

		// the offline sync fetches the resort and its piste map into the app's files
		File plan = new File(main.getFilesDir(), "pistenplan_501.jpg");
		// The offline sync writes the piste map into the app's files directory; the test waits up
		// to 20 seconds for it.
		assertTrue(TestSupport.waitFor(plan::exists, 20000));
		TestSupport.idleFor(500);
		// The stored resort now occupies row 1, which moves the add row to 2.
		assertEquals(LanguageHelper.getLocalizedString(R.string.fav_already_there), addResortThroughSearch(2, "Sonnalm"));

		// Rows are now: resorts header 0, resort 1, add resort 2, areas header 3, add area 4.
		assertEquals(LanguageHelper.getLocalizedString(R.string.fav_added_list), addArea(4, "Achensee"));
		// One resort and one area take the count from 4 to 6.
		assertEquals(6, list.getAdapter().getCount());

		Intent resort = click(1);
		assertEquals(SkiresortDetailActivity.class.getName(), resort.getComponent().getClassName());
		assertEquals(501, resort.getIntExtra("region_id", -1));
		Intent area = click(4);
		assertEquals(HierarchicalAreaSearchDetailActivity.class.getName(), area.getComponent().getClassName());
		assertEquals("Achensee", area.getStringExtra("breadcrumb"));
		// The area opens with list type 0, the first entry picked in the dialog.
		assertEquals(0, area.getIntExtra("listtype", -1));

		// long press removes the resort and its piste map
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// A long press on row 1 asks for confirmation before removing anything.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(LanguageHelper.getLocalizedString(R.string.fav_confirm_deletion), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleFor(200);
		// Six rows minus the removed resort leaves five.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(0, FavouriteHelper.getInstance().loadResortFavourites().size());
		assertFalse(plan.exists());
	}

	/** The offline sync's and the list's checks of a stored piste map, and loading it, leave the file closed. */
	@Test
	public void storedPistePlanChecksCloseTheFile() throws Exception {
		assertTrue(TestSupport.fullSync());
		// A 64x64 JPEG is written under the file name the plan URL below ends with.
		File plan = new File(SkiresortApplication.getCacheDirectory(), "pistenplan_501.jpg");
		try (FileOutputStream out = new FileOutputStream(plan)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Resort r = DataProvider.getInstance().getResortById(501);
		ResortFavourite fav = new ResortFavourite();
		fav.pistPlanFileName = "http://api.example/v6/pistenplaene/pistenplan_501.jpg";
		assertTrue(ResortHelper.getOfflinePistenplan(fav));
		assertTrue(ResortHelper.getOfflinePistenplanIsOk(r));
		assertNotNull(ResortHelper.getOfflinePistenplan(r));
		// /proc/self/fd lists this process's open descriptors as links to their files; none may
		// point at the map after the three checks.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			assertEquals(0, fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).endsWith(plan.getName());
				} catch (IOException e) {
					// A descriptor that closed between listing and reading counts as not pointing
					// at the map.
					return false;
				}
			}).count());
		}
	}

	/** A resort whose stored copy can't be read any more leaves the offline sync, not retried at once without end. */
	@Test
	public void unreadableResortLeavesTheOfflineSync() throws Exception {
		assertTrue(TestSupport.fullSync());
		// Text written into the timestamp column makes resort 501 fail to load.
		DataProvider.getHelper().getWritableDatabase().execSQL("update resort set zeitpunkt_aktualisierung = ? where region_id = ?", new Object[] { "broken", 501 });
		SkiresortApplication.appIsActive = true;
		// No assertion follows: the test passes when this call returns at all.
		FavouriteHelper.getInstance().addResortForSync(501);
	}

	@Test
	public void twentyFavouritesOfEachKindAtMost() throws Exception {
		// Twenty of each kind reach the limit; only the first resort, 501, is one the sync knows,
		// and the others take ids 9001 to 9019.
		List<ResortFavourite> resorts = new ArrayList<>();
		List<RegionFavourite> areas = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			ResortFavourite rf = new ResortFavourite();
			rf.region_id = i == 0 ? 501 : 9000 + i;
			rf.name = "Resort " + i;
			rf.bcTexts = new ArrayList<>();
			rf.locations = "";
			resorts.add(rf);
			RegionFavourite af = new RegionFavourite();
			af.breadcrumb_de = "Area " + i;
			areas.add(af);
		}
		FavouriteHelper.getInstance().saveResortFavourites(resorts);
		FavouriteHelper.getInstance().saveRegionFavourites(areas);
		openFavouritesTab();
		// Rows: header 0, resorts 1 to 20, add resort 21, areas header 22, areas 23 to 42, add
		// area 43, which makes 44 in all.
		int addResortRow = 21, addAreaRow = 43;

		// a duplicate is reported as such even when the list is full
		assertEquals(LanguageHelper.getLocalizedString(R.string.fav_already_there), addResortThroughSearch(addResortRow, "Sonnalm"));
		// The limit is filled into the message at the §1 placeholder.
		String max = LanguageHelper.getLocalizedString(R.string.fav_max_reached).replace("§1", "20");
		// A resort not yet stored is refused once twenty are stored.
		assertEquals(max, addResortThroughSearch(addResortRow, "Karwendel"));
		assertEquals(max, addArea(addAreaRow, "Achensee"));
		assertEquals(20, FavouriteHelper.getInstance().loadResortFavourites().size());
		assertEquals(20, FavouriteHelper.getInstance().loadRegionFavourites().size());
		// Neither refused add changed the list.
		assertEquals(44, list.getAdapter().getCount());
	}
}
