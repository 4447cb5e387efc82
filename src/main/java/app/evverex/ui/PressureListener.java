/*
 * Feeds barometer readings into the GpsController's shared pressure history and sets the
 * controller's pressure to the median of the samples held so far. Readings are kept as integers in
 * hundredths and scaled back after the median is taken.
 */
package app.evverex.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.Arrays;

public final class PressureListener implements SensorEventListener {

    public final GpsController tracker;

    public PressureListener(GpsController tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        float pressure = event.values[0];
        GpsController tracker = this.tracker;
        androidx.appcompat.widget.a_2 buffer = tracker.pressureHistory;
        // Multiplying by 100 and adding 0.5 before the cast rounds positive readings to the
        // nearest hundredth; for example, 1013.257 becomes 101325.7 + 0.5, which casts to 101326.
        double scaled = pressure * 100.0F;
        int pressureInt = (int) (scaled + 0.5);
        int index = buffer.d;
        int[] samples = (int[]) buffer.f;
        int count;
        // ring buffer of recent samples; the stored value is their median
        if (index == samples.length) {
            buffer.d = 0;
        }

        index = buffer.d;
        samples[index] = pressureInt;
        count = index + 1;
        buffer.d = count;
        // Once every slot has been written, the full flag stays set, so all later medians use the
        // whole array.
        if (count == samples.length) {
            buffer.e = true;
        }

        if (buffer.e) {
            count = samples.length;
        }

        int median;
        // Before the array fills, only the first count slots count. With 5 slots and 3, 1, 2
        // written, sorted is [1,2,3] and index 3/2=1 picks 2; with an even count such as 4, index
        // 2 takes the upper middle value.
        if (count != 0) {
            int[] sorted = new int[count];

            for (int i = 0; i < count; ++i) {
                sorted[i] = samples[i];
            }

            Arrays.sort(sorted);
            median = sorted[count / 2];
        } else {
            median = 0;
        }

        // Dividing by 100 restores the sensor's scale; for example, 101326 gives 1013.26.
        tracker.pressure = (float) median / 100.0F;
    }
}
