/*
 * Drives the real DataProvider against backend responses and checks the database afterwards. Each
 * test starts from a full sync through TestSupport, except the failure test, which starts a sync
 * and then feeds the provider's service callbacks by hand. The helpers reduce area lists to id
 * lists in their order and count resorts straight from the DAO.
 */
package de.lornelor.skiresort.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.helpers.DatabaseHelper;
import de.lornelor.skiresort.helpers.FavouriteHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Land;
import de.lornelor.skiresort.model.RegionBase;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.service.BaseService;
import de.lornelor.skiresort.service.response.CoreDataResponseDataObject;

/** The data layer under a sync from the stand-in backend: what is stored, its identity rules, a failed core-data request, an upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	/**
	 * Keeps the list order, so assertions on these lists also check sorting.
	 */
	private static List<Integer> ids(List<? extends RegionBase> list) {
		List<Integer> ids = new ArrayList<>();
		for (RegionBase r : list)
			ids.add(r.id);
		return ids;
	}

	private static long resortCount() throws Exception {
		return DataProvider.getHelper().getDao(Resort.class).countOf();
	}

	/** Waits for the end of a sync that runs already (e.g. one a test started by a service callback). */
	private static boolean awaitSyncEnd() throws Exception {
		final Boolean[] result = new Boolean[1];
		// Only a syncEnded that arrives after registration counts, so a sync that has already
		// ended makes this wait out the 30 s and return false.
		DataProvider.getInstance().addSyncObserver(new DataProvider.SyncObserver() {
			public void syncStarted() {}

			public void syncEnded(boolean successful) {
				result[0] = successful;
			}
		});
		TestSupport.waitFor(() -> result[0] != null, 30000);
		return Boolean.TRUE.equals(result[0]);
	}

	@Test
	public void fullSyncStoresAreasAndResortsWithChildRows() throws Exception {
		assertTrue(TestSupport.fullSync());
		DataProvider dp = DataProvider.getInstance();
		// Set after the sync; the German name order asserted below depends on it.
		LanguageHelper.language = LanguageHelper.Language.GERMAN;

		assertEquals(List.of(1, 2), ids(dp.getAllContinents()));
		// by German name: Deutschland, Frankreich, Italien, Österreich, Schweiz
		assertEquals(List.of(11, 14, 13, 10, 12), ids(dp.getCountries(1)));
		assertEquals(List.of(20), ids(dp.getCountries(2)));
		// Regions and holiday regions of one parent also come back sorted, not in id order.
		assertEquals(List.of(101, 100), ids(dp.getRegions(10)));
		assertEquals(List.of(1002, 1001, 1000), ids(dp.getHolidayregions(100)));
		assertEquals("Österreich", dp.getCountryById(10).name);

		assertEquals(10, resortCount());
		Resort r = dp.getResortById(501, true);
		assertEquals("Sonnalm Achensee", LanguageHelper.getRegionName(r));
		assertEquals(1, r.einstiegspunkte.size());
		assertEquals("501_1", r.einstiegspunkte.get(0).key);
		// A null region_offen stays null rather than becoming false, while resort 503 is stored as
		// closed.
		assertNull(dp.getResortOpenStateById(508).region_offen);
		assertFalse(dp.getResortOpenStateById(503).region_offen);
	}

	@Test
	public void areasAndFavouritesAreIdentifiedByTheirIds() throws Exception {
		assertTrue(TestSupport.fullSync());
		DataProvider dp = DataProvider.getInstance();

		// Austria listed under both continents is stored once, with the columns of its first listing
		String austria = "{\"id\":10,\"name\":\"Österreich\",\"name_en\":\"Austria\",\"kontinent1\":1,\"kontinent2\":2,\"kontinent3\":0}";
		CoreDataResponseDataObject core = BaseService.getGson().fromJson("{\"continents\":["
				+ "{\"id\":1,\"name\":\"Europa\",\"name_en\":\"Europe\",\"ordernum\":1,\"laender\":[" + austria + "]},"
				+ "{\"id\":2,\"name\":\"Nordamerika\",\"name_en\":\"North America\",\"ordernum\":2,\"laender\":[" + austria + "]}]}",
				CoreDataResponseDataObject.class);
		// Handing core data straight to the callback starts the remaining sync steps, and
		// awaitSyncEnd waits for their end.
		dp.coredataServiceEnded("loadCoredata", core);
		assertTrue(awaitSyncEnd());
		assertEquals(List.of(10), ids(dp.getCountries(0)));
		assertEquals(List.of(10), ids(dp.getCountries(2)));
		// The whole land table now holds one row, so the new core data replaced the countries of
		// the earlier sync.
		assertEquals(List.of(10), ids(DataProvider.getHelper().getDao(Land.class).queryForAll()));

		// a resort favourite stored twice is already there
		Resort r = dp.getResortById(502);
		assertEquals(FavouriteHelper.FavouriteHelperResult.success, FavouriteHelper.getInstance().addFavourite(r));
		// A different Resort object with the same id is recognised, so favourites match by id.
		assertEquals(FavouriteHelper.FavouriteHelperResult.already_there, FavouriteHelper.getInstance().addFavourite(dp.getResortById(502)));
		assertEquals(1, FavouriteHelper.getInstance().loadResortFavourites().size());
	}

	@Test
	public void failedCoreDataRequestEndsTheSync() throws Exception {
		DataProvider dp = DataProvider.getInstance();
		final List<Boolean> ended = new ArrayList<>();
		dp.addSyncObserver(new DataProvider.SyncObserver() {
			public void syncStarted() {}

			public void syncEnded(boolean successful) {
				ended.add(successful);
			}
		});
		dp.performSync();
		// performSync marks the sync as running before any request answers.
		assertTrue(dp.syncIsRunning);
		// as CoredataService reports a failed request
		dp.coredataServiceFailed("loadCoredata", "error");
		// The failure callback ends the sync at once and reports false exactly once.
		assertFalse(dp.syncIsRunning);
		assertEquals(List.of(false), ended);
		// the request started above still ends; then a new sync runs through
		awaitSyncEnd();
		assertTrue(TestSupport.fullSync());

		// core data without a body (CoredataService hands on no data) ends it too
		dp.performSync();
		// Core data with a null body ends the sync the same way as a failed request.
		dp.coredataServiceEnded("loadCoredata", null);
		assertFalse(dp.syncIsRunning);
		awaitSyncEnd();
		assertTrue(TestSupport.fullSync());
	}

	/** Areas sort by name; one without a name in the language shown comes last. */
	@Test
	public void areasWithoutNameSortLast() throws Exception {
		assertTrue(TestSupport.fullSync());
		LanguageHelper.language = LanguageHelper.Language.GERMAN;
		List<Land> countries = DataProvider.getInstance().getCountries(1);
		Land unnamed = new Land();
		unnamed.id = 99;
		unnamed.name_en = "Andorra";
		// Inserted first, so the sort, not the insertion point, has to move it.
		countries.add(0, unnamed);
		java.util.Collections.sort(countries);
		// Index 5 is the last of six: the five German-named countries of continent 1 sort ahead of
		// the one with only name_en.
		assertEquals(99, countries.get(5).id);
	}

	@Test
	public void upgradeRecreatesTablesAndTheNextSyncRefillsThem() throws Exception {
		assertTrue(TestSupport.fullSync());
		DatabaseHelper helper = DataProvider.getHelper();
		// Called directly with versions 129 and 130, as the open helper would call it after a
		// version raise.
		helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 129, 130);
		// Both the resort and the continent tables are empty afterwards.
		assertEquals(0, resortCount());
		assertEquals(0, DataProvider.getInstance().getAllContinents().size());

		assertTrue(TestSupport.fullSync());
		assertEquals(10, resortCount());
		assertEquals(2, DataProvider.getInstance().getAllContinents().size());
		// Child rows come back too: resort 510 again has its one entry point.
		assertEquals(1, DataProvider.getInstance().getResortById(510, true).einstiegspunkte.size());
	}
}
