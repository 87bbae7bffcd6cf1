/*
 * Drives the search tab of the main screen after a full sync, and checks a rotating breadcrumb
 * view on its own. The first test types into the search field and waits for results to land in the
 * list. It reads each row through rowText and clicks rows to see which activity the main screen
 * starts, and with which extras. The second test stops the application's timer so that it alone
 * sends the rotation broadcasts, then clears the texts mid-rotation and checks that the view ends
 * visible and empty. Both tests rely on TestSupport's idle and wait helpers to let the main looper
 * and background work run.
 */
package de.lornelor.skiresort.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.view.common.RotatingTextView;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchDetailActivity;

/** J4: the search tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

	/**
	 * Builds the row at pos straight from the adapter with no convert view, so it reads what the
	 * adapter renders even if the list has not laid that row out. Resort rows carry lblResortName.
	 * Other rows, such as section headers, fall back to the string form of the adapter item, which
	 * is why header rows are compared with the localized header strings.
	 */
	static String rowText(ListView list, int pos) {
		View row = list.getAdapter().getView(pos, null, list);
		TextView name = (TextView) row.findViewById(R.id.lblResortName);
		return name != null ? name.getText().toString() : String.valueOf(list.getAdapter().getItem(pos));
	}

	@Test
	public void typingListsResortsAndAreasAndOpensThem() throws Exception {
		// The full sync fills the database the search runs against, and the counts and names
		// asserted below depend on it.
		assertTrue(TestSupport.fullSync());
		SkiresortMainActivity main = Robolectric.buildActivity(SkiresortMainActivity.class).setup().get();
		// Idles the main looper for a second so the main screen's startup work, such as loading
		// the teaser, can begin.
		TestSupport.idleFor(1000);
		SearchActivity search = (SearchActivity) main.getSupportFragmentManager().findFragmentByTag("search");
		ListView list = (ListView) main.findViewById(R.id.lvSearchResultList);

		// the teaser shows a winter-package customer (501 and 502 are wp customers)
		TextView teaser = (TextView) main.findViewById(R.id.teaser_resort_name);
		assertTrue(TestSupport.waitFor(() -> teaser.getText().length() > 0, 5000));
		assertTrue(teaser.getText().toString(), teaser.getText().toString().matches("Winter package in resort 50[12]"));

		// Focusing the query field is what puts the search fragment into search mode.
		search.txtQuery.requestFocus();
		assertTrue(search.isInSearchMode());
		// two letters: nothing is searched
		search.txtQuery.setText("ac");
		TestSupport.idleFor(1000);
		// A missing adapter, rather than an empty one, shows that no search ran for the short
		// query.
		assertNull(list.getAdapter());

		search.txtQuery.setText("Achensee");
		// The search finishes off the main thread, so the test polls for up to ten seconds until
		// an adapter is set.
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null, 10000));
		assertEquals(View.VISIBLE, list.getVisibility());
		// resorts section, then the holiday regions section
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(LanguageHelper.getLocalizedString(R.string.favs_section_header_resorts), rowText(list, 0));
		assertEquals("Sonnalm Achensee", rowText(list, 1));
		assertEquals(LanguageHelper.getLocalizedString(R.string.holidayregions), rowText(list, 2));
		assertEquals("Achensee", rowText(list, 3));

		// Position 1 is the resort row, and the started intent carries its id as region_id.
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(SkiresortDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(501, detail.getIntExtra("region_id", -1));

		// Position 3 is the region row. It opens the hierarchical area view with a breadcrumb of "
		// > " followed by the region name.
		list.performItemClick(null, 3, 3);
		Intent area = shadowOf(main).getNextStartedActivity();
		assertEquals(HierarchicalAreaSearchDetailActivity.class.getName(), area.getComponent().getClassName());
		assertEquals(" > Achensee", area.getStringExtra("breadcrumb"));
	}

	/** A rotating breadcrumb whose texts are cleared while it fades, or before it shows again, stops rotating. */
	@Test
	public void rotatingBreadcrumbClearedStops() throws Exception {
		// the test sends the rotation broadcasts itself, none from the app's timer thread
		SkiresortApplication.stopTimer();
		// A bare Activity hosts the view, so the view lives in an attached window apart from any
		// app screen.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		RotatingTextView breadcrumb = new RotatingTextView(host);
		host.setContentView(breadcrumb);
		breadcrumb.setTexts(Arrays.asList("Europe > Austria", "Tyrol > Achensee"));
		// The test sends this action by hand to step the rotation.
		Intent rotate = new Intent("de.lornelor.skiresort.rotationtimer");
		host.sendBroadcast(rotate);
		// A short idle lets the first rotation step start before the texts are cleared, which
		// gives the "cleared while it fades" case.
		TestSupport.idleFor(100);
		breadcrumb.setTexts(null);
		// past the fade out: shown again, empty
		assertTrue(TestSupport.waitFor(() -> breadcrumb.getVisibility() == View.VISIBLE, 5000));
		assertEquals("", breadcrumb.getText().toString());
		// Hiding the view and showing it again covers the second case: a broadcast sent after the
		// view is visible again must not bring back any text.
		breadcrumb.setVisibility(View.INVISIBLE);
		breadcrumb.setVisibility(View.VISIBLE);
		host.sendBroadcast(rotate);
		// Idles long enough for a rotation step to have run had one started, so the text must
		// still be empty.
		TestSupport.idleFor(1200);
		assertEquals("", breadcrumb.getText().toString());
	}
}
