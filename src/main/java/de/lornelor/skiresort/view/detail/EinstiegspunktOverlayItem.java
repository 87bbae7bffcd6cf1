/*
 * Map overlay item that carries a resort id alongside the point, title and snippet passed to
 * OverlayItem, stored and read through its setter and getter.
 */
package de.lornelor.skiresort.view.detail;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * OverlayItem, das zusätzlich die ID des zugehörigen Skigebiets hält.
 */
class EinstiegspunktOverlayItem extends OverlayItem {
	int resort_id;

	public EinstiegspunktOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
		
	}
	public void setResortId(int resortId){
		resort_id = resortId;
	}
	public int getResortId(){
		return resort_id;
	}

}
