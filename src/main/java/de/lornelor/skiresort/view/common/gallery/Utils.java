/*
 * Offers one static method that does nothing when called.
 */
package de.lornelor.skiresort.view.common.gallery;

public class Utils {

	/**
	 * Nothing needs doing on the supported platform levels.
	 */
	public static void disableConnectionReuseIfNecessary() {
	}
}
