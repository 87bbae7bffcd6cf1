/*
 * Catches BACK before the keyboard sees it. When the main activity's search fragment is in search
 * mode, the key goes to the activity's back handling instead.
 */
package de.lornelor.skiresort.view.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import de.lornelor.skiresort.view.SearchActivity;
import de.lornelor.skiresort.view.SkiresortMainActivity;

/**
 * Root of the search layout. BACK while in search mode would only close the keyboard; here it
 * also makes the main activity leave search mode.
 */
public class SearchLayout extends RelativeLayout {

	/**
	 * Static and set from outside; until setMainActivity runs, this layout never intercepts a key.
	 */
	private static SkiresortMainActivity mainActivity;

	public SearchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setMainActivity(SkiresortMainActivity activity) {
		mainActivity = activity;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// only in the main activity's search tab, not in other screens using this layout
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& mainActivity != null && getContext() == mainActivity) {
			// The fragment is found by its tag, and anything that is not a SearchActivity leaves
			// BACK to the default path.
			Fragment search = mainActivity.getSupportFragmentManager().findFragmentByTag("search");
			if (search instanceof SearchActivity && ((SearchActivity) search).isInSearchMode()) {
				mainActivity.onBackPressed();
				// Consuming the key keeps the input method from handling this BACK as well.
				return true;
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
