/*
 * Detects a shake from accelerometer events. Each event is flagged when its acceleration exceeds a
 * threshold and is appended to a sliding window of roughly the last half second. The window is a
 * linked list whose nodes are reused through a pool. A shake is reported when the window spans at
 * least 0.25 s and about three quarters of its samples are flagged. The window is then cleared and
 * the listener is called. start registers for events only once.
 */
package abbi.io.abbisdk;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects device shaking
 * <p>
 * Detecting a shake requires sequence of accelerometer events with absolute value of acceleration over
 * a threshold.
 */
public class ShakeDetector implements SensorEventListener {
    /**
     * Acceleration threshold that will trigger a shake
     */
    private static final int ACCELERATION_THRESHOLD = 13;

    public interface ShakeListener {
        void onShake();
    }

    ;

    private final ShakeListener listener;

    private final SampleWindow window = new SampleWindow();
    private Sensor sensor;
    private SensorManager sensorManager;
    /**
     * Compared in squared form, 13 × 13 = 169, so no square root is needed per event.
     */
    private int shakeThreshold = ACCELERATION_THRESHOLD;

    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Resting readings include gravity, about 9.8, which is below 13. For example, (10, 8, 6)
     * gives 100 + 64 + 36 = 200 > 169, so that event is flagged.
     */
    private boolean exceedsThreshold(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        return x * x + y * y + z * z > shakeThreshold * shakeThreshold;
    }

    /**
     * Starts listening
     *
     * @param sensorManager the sensor manager
     * @return true if successful
     */
    public boolean start(SensorManager sensorManager) {
        // Repeated calls do not register again. The method returns false when the device has no
        // accelerometer, and the manager is stored only once registration has happened.
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                this.sensorManager = sensorManager;
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
        return sensor != null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean exceeds = exceedsThreshold(event);
        // Sensor timestamps are in nanoseconds, which is why the window constants are in the
        // hundreds of millions.
        long time = event.timestamp;
        window.add(time, exceeds);
        if (window.isShakeDetected()) {
            // The window is cleared before the callback, so the next shake must be built from new
            // samples.
            window.clear();
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nothing to do
    }

    static class Sample {
        boolean flagged;
        long timestamp;
        Sample next;
    }

    /**
     * Reusing nodes avoids one allocation per event at the fastest sensor rate.
     */
    static class SamplePool {
        private Sample head;

        Sample obtain() {
            Sample s = head;
            if (s == null) {
                s = new Sample();
            } else {
                head = head.next;
            }
            return s;
        }

        void recycle(Sample sample) {
            // Recycled nodes keep their old fields; add overwrites the timestamp, flag and next
            // pointer before reuse.
            sample.next = head;
            head = sample;
        }
    }

    static class SampleWindow {
        private final SamplePool pool = new SamplePool();
        private Sample head;
        private Sample tail;
        // Number of accelerometer events in the time window;
        private int count;
        private int flaggedCount;

        void clear() {
            while (head != null) {
                Sample sample = head;
                head = head.next;
                pool.recycle(sample);
            }
            tail = null;
            count = 0;
            flaggedCount = 0;
        }

        void expire(long horizon) {
            // Removes samples older than the horizon, but the count never drops below three. After
            // add appends, at least four samples remain even when they are old.
            while (count >= 4 && head != null && horizon - head.timestamp > 0) {
                Sample sample = head;
                if (sample.flagged) {
                    flaggedCount--;
                }
                count--;
                head = sample.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(sample);
            }
        }

        void add(long timestamp, boolean flagged) {
            // The horizon is 500,000,000 ns, so the window keeps about the last half second.
            expire(timestamp - 500000000L);

            Sample sample = pool.obtain();
            sample.timestamp = timestamp;
            sample.flagged = flagged;
            sample.next = null;
            if (tail != null) {
                tail.next = sample;
            }
            tail = sample;
            if (head == null) {
                head = sample;
            }
            count++;
            if (flagged) {
                flaggedCount++;
            }
        }

        boolean isShakeDetected() {
            // The share is computed with shifts that round down. With 8 samples, 4 + 2 = 6 must be
            // flagged (75%); with 5 samples, 2 + 1 = 3 is enough (60%).
            return tail != null && head != null
                    // Require the window to span at least 0.25 s
                    && tail.timestamp - head.timestamp >= 250000000L
                    // Require at least 75% of the samples over the threshold
                    && flaggedCount >= (count >> 1) + (count >> 2);
        }
    }
}
