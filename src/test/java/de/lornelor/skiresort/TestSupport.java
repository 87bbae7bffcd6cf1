/*
 * Gives tests blocking helpers over Robolectric's paused main looper. waitFor polls a condition
 * while running queued main-thread work, and fullSync uses it to wait for DataProvider's syncEnded
 * callback.
 */
package de.lornelor.skiresort;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.os.Looper;

import de.lornelor.skiresort.providers.DataProvider;

/**
 * Shared steps of the tests (the build starts the stand-in backend before them): waiting for the app's own threads while the
 * main looper runs, and a full sync through DataProvider.
 */
public final class TestSupport {

	private TestSupport() {}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// Idling runs the main-thread messages posted so far, such as sync callbacks, before
			// each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		// One last idle and check after the deadline, so a condition met during the final sleep
		// still counts.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.call();
	}

	/** Runs the main looper for the given time. */
	public static void idleFor(long millis) throws Exception {
		waitFor(() -> false, millis);
	}

	/** A full sync (core data, resort list) as Settings' "sync now" starts it; returns its result. */
	public static boolean fullSync() throws Exception {
		// An array, because the anonymous observer can only write to effectively final locals.
		final Boolean[] result = new Boolean[1];
		DataProvider.SyncObserver observer = new DataProvider.SyncObserver() {
			@Override
			public void syncStarted() {}

			@Override
			public void syncEnded(boolean successful) {
				result[0] = successful;
			}
		};
		DataProvider.getInstance().addSyncObserver(observer);
		DataProvider.getInstance().performSync();
		waitFor(() -> result[0] != null, 30000);
		DataProvider.getInstance().removeSyncObserver(observer);
		// A sync that did not end within 30 s leaves null here, which reports false.
		return Boolean.TRUE.equals(result[0]);
	}
}
