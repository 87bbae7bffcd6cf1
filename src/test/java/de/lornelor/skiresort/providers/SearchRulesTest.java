/*
 * Checks the text rules behind search against the data a full sync stores. cleanQuery is tested on
 * its own, and then DataProvider's resort, region, land and breadcrumb searches are run on the
 * synced resorts and compared by region id. Both tests that query data call TestSupport.fullSync
 * first, which must succeed before DataProvider.getInstance is used, so each search sees the whole
 * synced set.
 */
package de.lornelor.skiresort.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.model.Resort;

/** The rules search and area lists rest on: query cleaning, resort matching, the breadcrumb search. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

	/**
	 * Reduces results to their region ids in result order, so list asserts also check the ranking;
	 * an empty result gives an empty list.
	 */
	static List<Integer> ids(List<Resort> resorts) {
		List<Integer> ids = new ArrayList<>();
		for (Resort r : resorts)
			ids.add(r.region_id);
		return ids;
	}

	@Test
	public void cleanQueryFoldsSpellingsAndSearchMatchesThem() throws Exception {
		// A null query yields null rather than an empty string.
		assertNull(DataProvider.cleanQuery(null, false));
		// Spelling ö as oe and as ö must clean to the same form; the test compares the two results
		// instead of fixing what that form is.
		assertEquals(DataProvider.cleanQuery("koeln", false), DataProvider.cleanQuery("köln", false));
		// Both ß and ss collapse to a single s, so straße and strasse meet at strase.
		assertEquals("strase", DataProvider.cleanQuery("straße", false));
		assertEquals("strase", DataProvider.cleanQuery("strasse", false));
		// Full mode drops the apostrophe and strips the accents: col de l'épée becomes col de
		// lepee.
		assertEquals("col de lepee", DataProvider.cleanQuery("col de l'épée", false));
		// region-only mode folds umlauts but keeps accents, ß and the apostrophe
		assertEquals("straße l'épée gron", DataProvider.cleanQuery("straße l'épée grön", true));

		// The queries below need the synced resorts; a failed sync stops the test here instead of
		// giving empty results.
		assertTrue(TestSupport.fullSync());
		DataProvider dp = DataProvider.getInstance();
		// Matching ignores case: the upper-case query finds resort 504 alone.
		assertEquals(Arrays.asList(504), ids(dp.performResortSearchForQuery("GAMSSTEIN")));
		// An unaccented, mixed-case query that keeps its apostrophe still finds only 509.
		assertEquals(Arrays.asList(509), ids(dp.performResortSearchForQuery("Col de l'Epee")));
		// place names are searched; winter-package customers come first
		assertEquals(Arrays.asList(502, 501), ids(dp.performResortSearchForQuery("ach")).subList(0, 2));
		// the breadcrumb part is not searched by name
		assertEquals(0, dp.performResortSearchForQuery("Zillertal").size());
		// tirol matches two regions where südtirol matches one, so a region can be hit by a query
		// its name only contains.
		assertEquals(1, dp.performRegionSearchForQuery("südtirol").size());
		assertEquals(2, dp.performRegionSearchForQuery("tirol").size());
		// The query is written without its umlaut and still finds the land Österreich.
		assertEquals(1, dp.performLandSearchForQuery("osterreich").size());
	}

	@Test
	public void breadcrumbSearchSplitsTheAreaIntoItsLists() throws Exception {
		// Same precondition as above: the breadcrumb lists are built from the synced resorts.
		assertTrue(TestSupport.fullSync());
		DataProvider dp = DataProvider.getInstance();
		// all / best (test report) / snow (open state known) / weather, each by name
		List<List<Integer>> europe = dp.performResortSearchForBreadcrumb("Europa");
		// List 0 holds every resort under the breadcrumb: 9 for Europa.
		assertEquals(9, europe.get(0).size());
		// Only resorts with a test report enter list 1, so two of the nine are missing from it.
		assertEquals(Arrays.asList(509, 504, 506, 502, 507, 501, 503), europe.get(1));
		assertEquals(8, europe.get(2).size());
		assertEquals(6, europe.get(3).size());
		// a resort in two holiday regions is found under both
		assertEquals(Arrays.asList(504, 503), dp.performResortSearchForBreadcrumb("Europa > Österreich > Tirol > Zillertal").get(0));
		// A breadcrumb that starts with " > " and names only the holiday region still finds 504.
		assertEquals(Arrays.asList(504), dp.performResortSearchForBreadcrumb(" > Kitzbüheler Alpen").get(0));
		// For USA, resort 510 is in the all and snow lists but in neither best nor weather, so
		// each list is chosen per resort, not per area.
		List<List<Integer>> usa = dp.performResortSearchForBreadcrumb("USA");
		assertEquals(Arrays.asList(510), usa.get(0));
		assertEquals(0, usa.get(1).size());
		assertEquals(Arrays.asList(510), usa.get(2));
		assertEquals(0, usa.get(3).size());
		// A breadcrumb with no resorts gives an empty list 0 rather than a missing one.
		assertEquals(0, dp.performResortSearchForBreadcrumb("Asien").get(0).size());
	}
}
