/*
 * Loads one resort from DataProvider and shows a full-screen map with a pin for each entry point,
 * centred on the first. A tap passes that point as a geo URI to whichever activity handles it.
 * Without a resort or any entry points, the screen closes before any content is set.
 */
package de.lornelor.skiresort.view.detail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Einstiegspunkt;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.SkiresortMapBaseActivity;

/**
 * Shows the entry points of the resort given by "region_id" on a map. Tapping one hands its
 * coordinates to the device's navigation.
 */
public class SkiresortDetailRoutingActivity extends SkiresortMapBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(LanguageHelper.getLocalizedString(R.string.navigation));

		Resort resort = null;
		try {
			// A missing extra gives region_id 0. A SQLException is only printed and leaves resort
			// null, which the check below turns into finish().
			resort = DataProvider.getInstance().getResortById(getIntent().getExtras().getInt("region_id"), true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (resort == null || resort.einstiegspunkte == null || resort.einstiegspunkte.isEmpty()) {
			finish();
			return;
		}

		MapView mapView = new MapView(this, null);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		List<EinstiegspunktOverlayItem> items = new ArrayList<EinstiegspunktOverlayItem>();
		for (Einstiegspunkt ep : resort.einstiegspunkte) {
			// GeoPoint takes microdegrees, and the cast truncates, e.g. 47.2673419 becomes
			// 47267341.
			EinstiegspunktOverlayItem item = new EinstiegspunktOverlayItem(
					new GeoPoint((int) (ep.breitengrad * 1E6), (int) (ep.laengengrad * 1E6)),
					LanguageHelper.getEinstiegspunktName(ep), LanguageHelper.getEinstiegspunktOrt(ep));
			item.setResortId(resort.region_id);
			items.add(item);
		}
		mapView.getOverlays().add(new EinstiegspunktOverlay(getResources().getDrawable(R.drawable.map_pin_open), items));
		// items has at least one element here, because an empty entry-point list already finished
		// the activity; zoom 12 is the fixed starting level.
		mapView.getController().setCenter(items.get(0).getPoint());
		mapView.getController().setZoom(12);
		setContentView(mapView);
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity asks for this; the map shows only pins and draws no route.
		return false;
	}

	class EinstiegspunktOverlay extends ItemizedOverlay<EinstiegspunktOverlayItem> {
		private final List<EinstiegspunktOverlayItem> items;

		EinstiegspunktOverlay(Drawable marker, List<EinstiegspunktOverlayItem> items) {
			// boundCenterBottom makes the pin's bottom centre its anchor on the point.
			super(boundCenterBottom(marker));
			this.items = items;
			// populate must come after items is assigned, because it reads size and createItem.
			populate();
		}

		@Override
		protected EinstiegspunktOverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		@Override
		protected boolean onTap(int index) {
			GeoPoint p = items.get(index).getPoint();
			// Back to degrees: 47267341 / 1E6 = 47.267341, which %f prints as 47.267341.
			double lat = p.getLatitudeE6() / 1E6;
			double lon = p.getLongitudeE6() / 1E6;
			// Locale.US keeps the decimal point in the URI whatever the app language
			Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f", lat, lon, lat, lon));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			// Returning true marks the tap as handled.
			return true;
		}
	}
}
