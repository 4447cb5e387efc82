/*
 * Counts shakes from the accelerometer. Each reading updates a low-pass gravity estimate, treats
 * the remainder as motion, and squares the change in that motion since the previous reading.
 * Readings above threshold toggle b_largeShake, so every second such reading counts one shake and
 * may raise max_shake_value. The constructor registers the listener on the first accelerometer
 * listed.
 */
package app.evverex.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public final class ShakeDetector implements SensorEventListener {
    public SensorManager mgr = null;
    public final float[] smoothed = {0.0f, 0.0f, 0.0f};
    public final float[] delta = {0.0f, 0.0f, 0.0f};
    public float prev_dx = 0.0f;
    public float prev_dy = 0.0f;
    public float prev_dz = 0.0f;
    public long number_of_shakes = 0;
    public boolean b_largeShake = false;
    public boolean b_detecting = true;
    public final int threshold;
    public double max_shake_value = 0.0d;

    public ShakeDetector(Context context, int threshold) {
        this.threshold = threshold;
        this.mgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Type 1 is Sensor.TYPE_ACCELEROMETER and rate 2 is SENSOR_DELAY_UI; with no sensor
        // listed, nothing is registered.
        List<Sensor> sensorlist = this.mgr.getSensorList(1);
        if (sensorlist.size() > 0) {
            Sensor sensor = sensorlist.get(0);
            this.mgr.registerListener(this, sensor, 2);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == 1) {
            // Low-pass filter tracks gravity; the remainder is the device's own motion
            this.smoothed[0] = (0.1f * event.values[0]) + (this.smoothed[0] * 0.9f);
            this.smoothed[1] = (0.1f * event.values[1]) + (this.smoothed[1] * 0.9f);
            this.smoothed[2] = (0.1f * event.values[2]) + (this.smoothed[2] * 0.9f);
            this.delta[0] = event.values[0] - this.smoothed[0];
            this.delta[1] = event.values[1] - this.smoothed[1];
            this.delta[2] = event.values[2] - this.smoothed[2];
            float dx = this.delta[0] - this.prev_dx;
            float dy = this.delta[1] - this.prev_dy;
            float dz = this.delta[2] - this.prev_dz;
            // Squared change of the motion vector, compared with threshold directly: a change of
            // (2, 1, 0) gives 5, which passes a threshold of 4.
            double shakeValue = (double) ((dx * dx) + (dy * dy) + (dz * dz));
            if (this.b_detecting) {
                // The first reading only primes the previous values
                this.b_detecting = false;
            } else if (shakeValue > ((double) this.threshold)) {
                // max_shake_value is only updated on the reading that completes a shake, so the
                // first reading of each pair never counts toward it.
                if (this.b_largeShake) {
                    this.number_of_shakes++;
                    this.b_largeShake = false;
                    if (shakeValue > this.max_shake_value) {
                        this.max_shake_value = shakeValue;
                    }
                } else if (!this.b_largeShake) {
                    this.b_largeShake = true;
                }
            }
            this.prev_dx = this.delta[0];
            this.prev_dy = this.delta[1];
            this.prev_dz = this.delta[2];
        }
    }
}
