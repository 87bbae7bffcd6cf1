/*
 * Drives the hierarchical area search the way a user would. After a full sync, open clicks a
 * level's row and reads the rows of the picker dialog that appears. pick then chooses one of those
 * rows, and the test checks the level's subtitle and that the next level becomes visible. open and
 * pick both work on the latest dialog Robolectric recorded, so each pick must follow the open
 * whose rows it is given. At the end the area lists are opened, and the breadcrumb is built only
 * from the levels still chosen.
 */
package de.lornelor.skiresort.view.hierarchical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.model.RegionBase;

/** J5: browse continent > country > region > holiday region, then the area's lists. */
@RunWith(RobolectricTestRunner.class)
public class AreaBrowseJobTest {

	/**
	 * Set by the test before any helper runs; open and subText read views from it, so calling them
	 * earlier throws a NullPointerException.
	 */
	HierarchicalAreaSearchActivity activity;

	/** Opens a level's dialog and returns its rows (section headers as text, entries by name). */
	List<String> open(int level) {
		// The click must show a new dialog, because the list is then looked up in whichever dialog
		// Robolectric recorded last.
		activity.findViewById(level).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.android_list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Rows that are regions give their name. Any other item, such as a section header, is
			// shown as its toString in brackets, which the test expects to be the header's text.
			rows.add(item instanceof RegionBase ? ((RegionBase) item).getName() : "[" + item + "]");
		}
		return rows;
	}

	/**
	 * Positions come from the rows list, so rows must be the result of the open call for this
	 * same, still latest, dialog.
	 */
	void pick(List<String> rows, String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.android_list);
		int pos = rows.indexOf(name);
		// performItemClick needs a row view, so one is made from the adapter for that position;
		// the position is also passed as the id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// Choosing any row, including the empty choice, must close the dialog.
		assertTrue(!dialog.isShowing());
	}

	String subText(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void browseToARegionAndListItsResorts() throws Exception {
		assertTrue(TestSupport.fullSync());
		activity = Robolectric.buildActivity(HierarchicalAreaSearchActivity.class).setup().get();
		// The text of the "please choose" row, which is also what a level's subtitle shows once
		// that row is picked.
		String none = activity.getString(R.string.regionSubText);
		String header = "[" + activity.getString(R.string.continents) + "]";

		List<String> rows = open(R.id.regionContinent);
		// Row 0 is the bracketed header and row 1 the empty choice; the continents follow.
		assertEquals(List.of(header, none, "Europe", "North America"), rows);
		pick(rows, "Europe");
		assertEquals("Europe", subText(R.id.regionContinentSubText));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.regionCountry).getVisibility());

		// Europe: the most wanted countries first, then all countries by name (the app runs in English)
		rows = open(R.id.regionCountry);
		// subList(3, 8) covers rows 3 to 7, the five most wanted countries, and subList(9, 14)
		// covers rows 9 to 13, the alphabetical list; the rows before and between are not checked
		// by name.
		assertEquals(List.of("Austria", "Germany", "Switzerland", "Italy", "France"), rows.subList(3, 8));
		assertEquals(List.of("Austria", "France", "Germany", "Italy", "Switzerland"), rows.subList(9, 14));
		pick(rows, "Austria");
		rows = open(R.id.regionRegion);
		// As with the continents, the named regions start at index 2, after a leading header and
		// the empty choice.
		assertEquals(List.of("Salzburg", "Tyrol"), rows.subList(2, 4));
		pick(rows, "Tyrol");
		rows = open(R.id.regionHolidayRegion);
		assertEquals(List.of("Achensee", "Kitzbühel Alps", "Zillertal"), rows.subList(2, 5));
		pick(rows, "Achensee");
		assertEquals("Achensee", subText(R.id.regionHolidaySubText));
		// changing one's mind: "please choose" clears the holiday region again
		rows = open(R.id.regionHolidayRegion);
		// Picking the empty choice resets the holiday subtitle to that same text.
		pick(rows, none);
		assertEquals(none, subText(R.id.regionHolidaySubText));

		// The holiday region was cleared just before, so the breadcrumb below holds only
		// continent, country and region.
		activity.findViewById(R.id.listSkigebieteLayout).performClick();
		Intent lists = shadowOf(activity).getNextStartedActivity();
		assertEquals(HierarchicalAreaSearchDetailActivity.class.getName(), lists.getComponent().getClassName());
		assertEquals("Europe > Austria > Tyrol", lists.getStringExtra("breadcrumb"));
	}
}
