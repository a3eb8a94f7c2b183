package com.c.b;

import android.hardware.SensorManager;

import com.squareup.seismic.ShakeDetector;

/**
 * Bridge for the shrunk name of the shake detector of seismic (ShakeDetector).
 */
public class a_2 {

    private final ShakeDetector detector;

    public a_2(final a_3 listener) {
        detector = new ShakeDetector(new ShakeDetector.Listener() {
            @Override
            public void hearShake() {
                listener.l();
            }
        });
    }

    /**
     * Acceleration, in m/s^2, above which a movement counts toward a shake.
     * ShakeDetector.SENSITIVITY_LIGHT is 11.
     */
    public void a(int sensitivity) {
        detector.setSensitivity(sensitivity);
    }

    /**
     * Starts listening to the accelerometer. False if the device has none.
     */
    public boolean a(SensorManager sensorManager) {
        return detector.start(sensorManager);
    }

    /**
     * Stops listening.
     */
    public void a() {
        detector.stop();
    }

    /**
     * Told about each shake.
     */
    public interface a_3 {
        void l();
    }
}
