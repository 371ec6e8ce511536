/*
 * Listens to the default accelerometer between startListening and stopListening, and calls onShake
 * whenever the magnitude of one reading exceeds the threshold.
 */
package com.torrorix.keydiyentry.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Reports a shake when the accelerometer reads more than SHAKE_G times gravity. */
public class ShakeDetector implements SensorEventListener {
	public interface OnShakeListener {
		void onShake();
	}

	private static final float SHAKE_G = 2.5f;
	private final SensorManager sensorManager;
	private final OnShakeListener listener;

	public ShakeDetector(Context context, OnShakeListener listener) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.listener = listener;
	}

	public void startListening() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer nothing is registered and onShake never fires.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stopListening() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// The threshold is 2.5 × 9.80665 ≈ 24.5 m/s²; a phone at rest reads about 9.8 and stays
		// under it. Every reading over it calls the listener, so one shake can produce several
		// calls.
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_G * SensorManager.GRAVITY_EARTH) {
			listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
