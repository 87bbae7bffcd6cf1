/*
 * Opens an accommodation screen from a resort's detail page, then checks what it shows and which
 * intents its views start. open uses DetailJobTest's helpers to reach the accommodation page of
 * resort 501, taps the row that holds the name, and builds the accommodation activity from the
 * intent the tap recorded. The second test clears the first image in the database and rebuilds the
 * activity from the same intent, so the screen reads the changed row.
 */
package de.lornelor.skiresort.view;

import static de.lornelor.skiresort.view.detail.DetailJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.model.Unterkunft;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.ImageGalleryActivity;
import de.lornelor.skiresort.view.detail.DetailJobTest;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;

/** J10: an accommodation's details as the detail page's row opens them ({region_id, numIndex}). */
@RunWith(RobolectricTestRunner.class)
public class UnterkunftJobTest {

	/** Opens resort 501's detail (which loads its accommodations) and taps the accommodation row with this name. */
	static UnterkunftActivity open(String name) throws Exception {
		// The second argument to DetailJobTest.open is passed as null.
		SkiresortDetailActivity detail = DetailJobTest.open(501, null);
		// The page index comes from the position of "Accommodation" among the page titles, so it
		// does not depend on a fixed page order.
		View stays = page(detail, titles(detail).indexOf("Accommodation"));
		((View) text(stays, name).getParent().getParent()).performClick();
		// The activity is built from the intent the detail screen recorded, which carries
		// region_id and numIndex.
		return Robolectric.buildActivity(UnterkunftActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
	}

	@Test
	public void accommodationDetailsAndActions() throws Exception {
		assertTrue(TestSupport.fullSync());
		UnterkunftActivity a = open("Hotel Seeblick");
		View root = a.getWindow().getDecorView();
		// text returns null when no view shows the string, and the string is used as the assertion
		// message, so a failure names what is missing.
		for (String s : new String[] { "Hotel Seeblick", "Cosy house right on the slopes.", "100 m to the ski resort", "Dorfstraße 1",
				"Ortsteil Mitte", "6501 Talort", "+43 5244 50119" })
			assertNotNull(s, text(root, s));
		// 4S: four stars and an "s"
		LinearLayout stars = (LinearLayout) a.findViewById(R.id.starsLayout);
		// Counts the ImageViews below the stars layout: a four-star rating gives four.
		assertEquals(4, all(stars, ImageView.class).size());
		assertNotNull(text(stars, "s"));

		// Clicking the phone text starts a dial intent whose data is "tel:" followed by the number
		// as shown.
		text(root, "+43 5244 5011").performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+43 5244 5011", dial.getDataString());
		text(root, "haus1@unterkunft.example").performClick();
		// The mail action wraps the send intent in a chooser, so the inner intent is unpacked
		// first.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "haus1@unterkunft.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		text(root, "To the website").performClick();
		assertEquals("http://www.unterkunft1.example", shadowOf(a).getNextStartedActivity().getDataString());

		final ImageView image = (ImageView) a.findViewById(R.id.unterkunftBildImageView);
		// Waits for the main image to load before tapping it.
		assertTrue(TestSupport.waitFor(() -> loaded(image), 10000));
		image.performClick();
		Intent gallery = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(3, gallery.getStringArrayListExtra("imgUrls").size());
		// Only three images exist, and there is no view for a fourth thumbnail.
		assertNull(a.findViewById(R.id.unterkunftBild4));

		// "k.A." (no rating): no stars
		a = open("Gästehaus Karwendel");
		assertNotNull(text(a.getWindow().getDecorView(), "Gästehaus Karwendel"));
		// An unrated accommodation leaves the stars layout with no child views at all.
		assertEquals(0, ((LinearLayout) a.findViewById(R.id.starsLayout)).getChildCount());
	}

	/** Without a first image, a small image opens the gallery at that very image. */
	@Test
	public void smallImageOpensTheGalleryAtItselfWhenAnEarlierOneIsMissing() throws Exception {
		assertTrue(TestSupport.fullSync());
		Intent stay = open("Hotel Seeblick").getIntent();
		// Raw SQL clears bild1 only for the row this accommodation's intent points at, keyed by
		// region_id and numIndex.
		DataProvider.getHelper().getDao(Unterkunft.class).updateRaw("UPDATE Unterkunft SET bild1 = NULL WHERE region_id = ? AND numIndex = ?",
				String.valueOf(stay.getIntExtra("region_id", -1)), String.valueOf(stay.getIntExtra("numIndex", -1)));
		UnterkunftActivity a = Robolectric.buildActivity(UnterkunftActivity.class, stay).setup().get();
		int[] smallImages = { R.id.unterkunftBild2, R.id.unterkunftBild3 };
		// With bild1 gone, thumbnails 2 and 3 sit at gallery positions 0 and 1, so k is both the
		// expected initImgId and the index of a URL ending in "_(k+2).jpg". Example: for k = 0 the
		// test clicks unterkunftBild2 and expects initImgId 0 and a URL ending in "_2.jpg".
		for (int k = 0; k < 2; k++) {
			a.findViewById(smallImages[k]).performClick();
			Intent gallery = shadowOf(a).getNextStartedActivity();
			assertEquals(k, gallery.getIntExtra("initImgId", -1));
			assertTrue(gallery.getStringArrayListExtra("imgUrls").get(k).endsWith("_" + (k + 2) + ".jpg"));
		}
	}
}
