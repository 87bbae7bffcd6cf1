// Stand-in for Crashlytics (com.crashlytics.android): crash reporting is not bundled, so start does nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	public static void start(Context context) {
	}
}
