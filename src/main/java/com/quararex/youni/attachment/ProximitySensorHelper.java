/*
 * Wraps the default proximity sensor and turns its raw distance readings into near/far transitions
 * delivered to a ProximityCallback. startListening registers the listener and resets state, and
 * stopListening unregisters it and drops the callback. onSensorChanged compares each reading with
 * a stored reference value that starts as the sensor's maximum range.
 */
package com.quararex.youni.attachment;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the proximity sensor and reports near/far changes.
 */
public final class ProximitySensorHelper implements SensorEventListener {
    private boolean enabled = true;
    private boolean nearby;
    private float maxRange;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private ProximityCallback callback;
    
    /**
     * Proximity sensor callback.
     */
    public interface ProximityCallback {
        public void onProximityChanged(boolean nearby);
    }
    
    public ProximitySensorHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor != null) {
            maxRange = proximitySensor.getMaximumRange();
            if (maxRange == Integer.MAX_VALUE) {
                // Scale down a maximum range reported as Integer.MAX_VALUE
                maxRange = maxRange / 10f;
            }
        }
    }
    
    public void startListening(ProximityCallback callback) {
        this.callback = callback;
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        enabled = true;
        // Resetting to far means the first reading below the reference is reported as near.
        nearby = false;
    }
    
    public void stopListening() {
        callback = null;
        sensorManager.unregisterListener(this, proximitySensor);
        enabled = false;
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Without a callback, a reading equal to the reference is dropped and the state stays
            // unchanged.
            if (callback == null && event.values[0] == maxRange) {
                return;
            }
            
            boolean newNearby = event.values[0] < maxRange;
            // The reference becomes the latest reading, so the next reading is compared with this
            // one. With a range of 5, a reading of 0 reports near and stores 0; a following
            // reading of 5 is not below 0, so it reports far.
            maxRange = event.values[0];
            // Only transitions are reported; repeated readings with the same result trigger no
            // callback.
            if (newNearby != nearby) {
                nearby = newNearby;
                if (callback != null) {
                    callback.onProximityChanged(nearby);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
       // No-op
    }
    
    /**
     * True when the device has no default proximity sensor, which callers can check before
     * listening.
     */
    public boolean isSensorMissing() {
        return proximitySensor == null;
    }
}
