/*
 * Checks the app's service classes against what the backend sends: the streamed resort parser, the
 * small sync's update of stored resorts, the detail request with its piste plan download, and the
 * sponsor file download. The parser test feeds readJson a fixed string directly; the others run
 * the services asynchronously and poll with TestSupport.waitFor on what their callbacks or file
 * writes produce. The small-sync test edits the database through the ORMLite Dao before syncing,
 * so its asserts show which fields the sync overwrites and which it leaves alone.
 */
package de.lornelor.skiresort.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.j256.ormlite.dao.Dao;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.AsyncToFileLoader;
import de.lornelor.skiresort.helpers.CryptoHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.service.request.ResortDetailRequestDataObject;
import de.lornelor.skiresort.service.request.ResortSyncRequestDataObject;
import de.lornelor.skiresort.service.request.UpdateSponsorRequestDataObject;
import de.lornelor.skiresort.service.response.ResortDetailResponseDataObject;
import de.lornelor.skiresort.service.response.ResortSyncResponseDataObject;

/** The parts of the backend protocol the app rests on, read by the app's own services from the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	@Test
	public void resortStreamIsSplitIntoResortsWithNumericBooleansAndDates() throws Exception {
		// Batches are copied here because the callback clears the list it receives.
		final List<Resort> fetched = new ArrayList<>();
		ResortSyncService service = new ResortSyncService("loadResorts", new ResortSyncRequestDataObject(), new ResortSyncService.ResortSyncServiceCallback() {
			public int informAfterHowManyResorts(String id) {
				// A callback every two resorts, so the three kept resorts arrive in more than one
				// batch.
				return 2;
			}

			public void resortsFetched(String id, List<Resort> resorts, int numberRead) {
				fetched.addAll(resorts);
				// Emptying the handed list after copying it; the counts below show no resort is
				// delivered twice.
				resorts.clear();
			}

			public void resortSyncServiceEnded(String id, ResortSyncResponseDataObject response) {}

			public void resortSyncServiceFailed(String id, String errorMessage) {}
		}, false);
		// the 12-char header is skipped; objects with braces inside strings stay whole; a Boolean
		// sent as true/false or a primitive boolean sent as 0/1 drops that object only
		String stream = "{\"regions\":[{\"region_id\":1,\"region_offen\":1,\"notes\":\"a {b} c\",\"datum_saisonstart\":\"2024-12-07 10:11:12\"},"
				+ "{\"region_id\":2,\"region_offen\":true},{\"region_id\":3,\"region_offen\":null,\"wp\":2,\"hatWetterdaten\":true},"
				+ "{\"region_id\":4,\"hatWetterdaten\":1},{\"region_id\":5,\"region_offen\":0}]}";
		// readJson is called on the string directly, so no network is involved; getData carries
		// the totals of the read.
		ResortSyncResponseDataObject data = service.readJson(new ByteArrayInputStream(stream.getBytes(StandardCharsets.UTF_8))).getData();

		// Of five objects, 2 (region_offen true) and 4 (hatWetterdaten 1) are dropped, leaving 1,
		// 3 and 5 in stream order.
		assertEquals(3, data.getResortsFetched());
		assertEquals(3, fetched.size());
		Resort r1 = fetched.get(0), r3 = fetched.get(1), r5 = fetched.get(2);
		assertEquals(1, r1.region_id);
		assertTrue(r1.region_offen);
		assertEquals("a {b} c", r1.notes);
		// Only the date part is compared, leaving out the parsed time of day.
		assertEquals("2024-12-07", new SimpleDateFormat("yyyy-MM-dd").format(r1.datum_saisonstart));
		assertEquals(3, r3.region_id);
		// A JSON null for the Boolean region_offen stays null rather than becoming false.
		assertNull(r3.region_offen);
		// wp sent as 2 reads as true, so a non-zero number other than 1 also counts as true for a
		// primitive boolean.
		assertTrue(r3.wp);
		assertTrue(r3.hatWetterdaten);
		assertEquals(5, r5.region_id);
		// 0 gives false, not null.
		assertFalse(r5.region_offen);
	}

	@Test
	public void smallSyncUpdatesOnlyTheStateOfStoredResorts() throws Exception {
		assertTrue(TestSupport.fullSync());
		DataProvider dp = DataProvider.getInstance();
		Dao<Resort, Integer> dao = DataProvider.getHelper().getDao(Resort.class);
		Resort stored = dp.getResortById(503);
		// The original mountain snow height is kept to compare after the sync.
		int snowBerg = stored.schneehoehe_berg;
		// Resort 503 is made to differ from the server in three fields: open state, mountain snow
		// and test score.
		stored.region_offen = true;
		stored.schneehoehe_berg = 999;
		stored.test_ges = 1f;
		dao.update(stored);
		// 510 is removed to show the small sync adds back no resort it does not already hold.
		dao.deleteById(510);

		// Cleared so the hourly limit lets performSmallSync run at once.
		dp.clearSyncDates();
		// One-element array so the anonymous observer can write the outcome; null means not ended
		// yet.
		final Boolean[] ended = new Boolean[1];
		dp.addSyncObserver(new DataProvider.SyncObserver() {
			public void syncStarted() {}

			public void syncEnded(boolean successful) {
				ended[0] = successful;
			}
		});
		dp.performSmallSync();
		assertTrue(TestSupport.waitFor(() -> ended[0] != null, 30000));
		// true means the observer was told the sync succeeded.
		assertTrue(ended[0]);

		Resort r = dp.getResortById(503, true);
		// The server's state wins for region_offen and schneehoehe_berg, while test_ges keeps the
		// local 1, so only the state fields are written.
		assertFalse(r.region_offen);
		assertEquals(snowBerg, (int) r.schneehoehe_berg);
		assertEquals(1f, r.test_ges, 0f);
		// The name and the entry points of 503 are left as they were.
		assertEquals(stored.region_name, r.region_name);
		assertEquals(1, r.einstiegspunkte.size());
		assertNull(dp.getResortById(510));
		// Nine resorts remain: the deleted 510 is not restored.
		assertEquals(9, dao.countOf());
	}

	@Test
	public void detailsOfAKnownAndAnUnknownResortAndItsPistePlan() throws Exception {
		// Slot 0 receives the resort on success, slot 1 the failure message.
		final Object[] result = new Object[2];
		ResortDetailService.ResortDetailServiceCallback callback = new ResortDetailService.ResortDetailServiceCallback() {
			public void resortDetailServiceEnded(String id, ResortDetailResponseDataObject data) {
				result[0] = data.getResort();
			}

			public void resortDetailServiceFailed(String id, String message) {
				result[1] = message;
			}
		};
		// 999 is unknown to the server; the call must end in the failure callback with
		// msg_resort_deleted.
		new ResortDetailService("getDetails", new ResortDetailRequestDataObject(), callback, 999).executeService();
		assertTrue(TestSupport.waitFor(() -> result[0] != null || result[1] != null, 30000));
		assertEquals(LanguageHelper.getLocalizedString(R.string.msg_resort_deleted), result[1]);

		// result[1] still holds the first message, so the wait below is on result[0] only.
		new ResortDetailService("getDetails", new ResortDetailRequestDataObject(), callback, 501).executeService();
		assertTrue(TestSupport.waitFor(() -> result[0] != null, 30000));
		Resort r = (Resort) result[0];
		assertEquals(501, r.region_id);
		assertEquals("Sonnalm Achensee", LanguageHelper.getRegionName(r));
		assertEquals(1, r.einstiegspunkte.size());
		assertEquals(3, r.unterkuenfte.size());
		assertEquals(2, r.webcams.size());
		assertEquals(1, r.livestreams.size());
		assertEquals(5, r.wetterdaten.size());

		// the piste plan, fetched as the favourite sync does, decodes as an image
		String plan = CryptoHelper.decrypt(r.pistenplan_datei);
		final Boolean[] loaded = new Boolean[1];
		// run() is called directly, not on a new thread, so the callback has fired when it
		// returns; the file name is derived from the decrypted plan URL.
		new AsyncToFileLoader(plan, (url, success) -> loaded[0] = success, ResortHelper.extractPistPlanFilename(plan)).run();
		assertTrue(loaded[0]);
		// The offline checks then find the file under the name extractPistPlanFilename gave.
		assertTrue(ResortHelper.getOfflinePistenplanIsOk(r));
		assertNotNull(ResortHelper.getOfflinePistenplan(r));
	}

	@Test
	public void sponsorFilesAreDownloadedWhenTheirHashesMatch() throws Exception {
		// The language is fixed before the request is built and run.
		LanguageHelper.language = LanguageHelper.Language.GERMAN;
		final File logo = new File(SkiresortApplication.getCacheDirectory() + "/sponsor/sponsor_logo.png");
		new UpdateSponsorService("updateSponsor", new UpdateSponsorRequestDataObject()).executeService();
		// The logo's existence marks the download's end; the other files are checked at once after
		// it.
		assertTrue(TestSupport.waitFor(() -> logo.exists(), 30000));
		assertTrue(new File(logo.getParentFile(), "sponsor_splash.png").exists());
		assertTrue(new File(logo.getParentFile(), "landing_page.html").exists());
		// No sponsor_tmp directory is left behind once the files are in place.
		assertFalse(new File(SkiresortApplication.getCacheDirectory() + "/sponsor_tmp").exists());
		assertTrue(ActivityHelper.isSponsorActive());
	}
}
