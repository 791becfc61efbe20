/*
 * Reports a shake to one listener when the accelerometer moves far enough between two processed
 * readings. start registers for accelerometer events, and stop clears the listener and
 * unregisters. onSensorChanged throttles readings to at most one per 30 ms, keeps the previous x,
 * y and z values, and tests each step's deltas against a threshold.
 */
package com.quararex.youni.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public final class ShakeDetector implements SensorEventListener {
    public interface ShakeListener {
        void onShake();
    }

    /**
     * The value 3 is the platform's SENSOR_DELAY_NORMAL rate, passed to registerListener as the
     * requested delivery rate.
     */
    private static final int SAMPLE_FREQUENCY = 3;
    private static final int SAMPLE_PERIOD = 30;
    /**
     * The field is static, so a threshold lowered by one constructor call applies to every
     * detector for the rest of the process.
     */
    private static int shakeThreshold = 18;

    private boolean firstReading = true;
    private float lastX;
    private float lastY;
    private float lastZ;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    private long lastUpdateTime;
    private ShakeListener listener;

    private boolean skipZAxis = false;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // For one accelerometer vendor with a resolution above 0.009, the threshold drops from
            // 18 to 10.
            if ("STMicroelectronics".equalsIgnoreCase(accelerometer.getVendor())) {
                if (accelerometer.getResolution() > 0.009f) {
                    shakeThreshold = 10;
                }
            }
        }
        
        // On one device model the z axis is left out of every test.
        if (Build.MODEL.equalsIgnoreCase("Geak Eye")) {
            skipZAxis = true;
        }
    }

    public final void start(ShakeListener listener) {
        this.listener = listener;
        sensorManager.registerListener(this, accelerometer, SAMPLE_FREQUENCY);
    }

    public final void stop() {
        listener = null;
        sensorManager.unregisterListener(this);
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }

        // lastUpdateTime holds the wall-clock time of the last processed reading.
        long now = System.currentTimeMillis();

        // ignore readings that arrive within the sample period
        if ((now - lastUpdateTime) < SAMPLE_PERIOD) {
            return;
        }
        lastUpdateTime = now;

        float[] values = event.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];
        // x and y are tested against the threshold, while z and the overall magnitude are tested
        // against the threshold plus 2. With a threshold of 18, deltas of 12, 12 and 0 give a
        // magnitude of about 17, which is no shake. Deltas of 15, 14 and 0 give about 20.5, which
        // is a shake.
        float histeresisExcess = shakeThreshold + 2;

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = skipZAxis ? 0.0f : z - lastZ;

        lastX = values[0];
        lastY = values[1];
        lastZ = values[2];

        // The first reading only seeds the last values, because there is no earlier reading to
        // compare it with.
        if (firstReading) {
            firstReading = false;
            return;
        }

        if ((Math.abs(deltaX) > shakeThreshold || Math.abs(deltaY) > shakeThreshold || Math.abs(deltaZ) > histeresisExcess)
            || Math.sqrt((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ)) > histeresisExcess) {
            if (listener != null) {
                listener.onShake();
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
