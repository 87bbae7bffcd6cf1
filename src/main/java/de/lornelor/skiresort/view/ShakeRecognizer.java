/*
 * Turns accelerometer samples into start and stop events. onSensorChanged measures each sample
 * against gravity and flags a shake, and the stopCheck runnable, posted on the same main-thread
 * handler, ends it after a quiet spell. Both share shaking and lastShakeTime.
 */
package de.lornelor.skiresort.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Listens to the accelerometer from construction until close(). A shake starts when the
 * acceleration exceeds the threshold (in g) and stops once the device has been still for
 * STILL_MILLIS. Callbacks come on the main thread.
 */
public class ShakeRecognizer implements SensorEventListener {

	public interface Callback {
		void shakingStarted();
		void shakingStopped();
	}

	private static final long STILL_MILLIS = 500;

	private final SensorManager sensorManager;
	private final double threshold;
	private final Callback callback;
	/**
	 * Sensor events are delivered to this handler too, so all state changes happen on the main
	 * thread without locking.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean shaking = false;
	private long lastShakeTime;

	/**
	 * @param sensorDelay rate of the sensor events, e.g. SensorManager.SENSOR_DELAY_FASTEST (0)
	 */
	public ShakeRecognizer(Context context, double threshold, int sensorDelay, Callback callback) {
		this.threshold = threshold;
		this.callback = callback;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sensorDelay, handler);
	}

	public void close() {
		sensorManager.unregisterListener(this);
		// Removes a pending check, so shakingStopped cannot arrive after close.
		handler.removeCallbacks(stopCheck);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Magnitude in units of g: a device at rest reads about 9.81 and gives about 1.0, so a
		// threshold below 1 counts plain gravity as shaking and the shake never ends.
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (g > threshold) {
			lastShakeTime = System.currentTimeMillis();
			if (!shaking) {
				shaking = true;
				callback.shakingStarted();
				// Only the first over-threshold sample of a shake posts the check; later ones just
				// move lastShakeTime forward.
				handler.postDelayed(stopCheck, STILL_MILLIS);
			}
		}
	}

	private final Runnable stopCheck = new Runnable() {
		public void run() {
			long still = System.currentTimeMillis() - lastShakeTime;
			if (still < STILL_MILLIS) {
				// Example: the last shake was at t=300 and the check runs at 500, so still=200 and
				// the check is reposted for 300 ms more, at 800.
				handler.postDelayed(this, STILL_MILLIS - still);
			} else {
				shaking = false;
				callback.shakingStopped();
			}
		}
	};

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
