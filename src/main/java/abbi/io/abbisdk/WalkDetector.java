/*
 * Classifies how fast the user is moving from linear-acceleration readings. Each reading's
 * magnitude is rounded to three decimals and collected. Once ten are held, the next reading
 * triggers an average, which is written to Session as STATIC, SLOW_WALK, FAST_WALK or RUNNING, and
 * the list is cleared. Uncalibrated gyroscope events keep the last rotation and its magnitude.
 * start and stop attach and detach the listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.ArrayList;

public class WalkDetector implements SensorEventListener {

    /**
     * Static, so every instance shares it; each constructor overwrites it with the current system
     * service.
     */
    private static SensorManager sensorManager;
    private Sensor linearAccelSensor;
    private Sensor gyroSensor;
    private float[] lastRotation = new float[3];
    private double lastMagnitude = -1;

    /**
     * A raw list of boxed Double values, which detectMotion casts back when averaging.
     */
    private ArrayList recentMagnitudes;

    public WalkDetector() {
        sensorManager = (SensorManager) ABBI.getApp().getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor service the sensors and the list stay null, and start and stop do
        // nothing.
        if (sensorManager != null) {
            linearAccelSensor =
                sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The uncalibrated gyroscope type exists only from API 18.
                gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
            }
            recentMagnitudes = new ArrayList();
        }
    }

    /**
     * Compares two values: one minus the ratio of the smaller to the larger,
     * after scaling the first value down to at most 1.
     *
     * @param v1 the first value
     * @param v2 the second value
     * @return the relative difference between the two values
     */
    private double similarity(double v1, double v2) {
        // Both values are scaled by the same factor, so the ratio is unchanged. For example, 25
        // and 20 become 0.25 and 0.2, giving 1 − 0.8 = 0.2.
        while (v1 > 1) {
            v1 /= 10;
            v2 /= 10;
        }
        return 1 - (v1 > v2 ? v2 / v1 : v1 / v2);
    }

    /**
     * For example, roundTo(0.12345, 3) computes 123.45, rounds it to 123 and returns 0.123.
     */
    private double roundTo(double value, double fOrder) {
        double f = Math.pow(10, fOrder);
        value *= f;
        return Math.round(value) / f;
    }

    /**
     * Computes the magnitude of a vector
     *
     * @param args sensor event values array
     * @return magnitude
     */
    private double magnitude(float... args) {
        // For example, (3, 4, 0) gives √25 = 5.
        double sum = 0;
        for (int i = 0; i < args.length; i++)
            sum += (args[i] * args[i]);
        return Math.sqrt(sum);
    }

    public double detectMotion(float[] rotationVal) {
        double result = 0;
        // Returns 0 on each call that only adds a reading; a non-zero result comes only from the
        // averaging call.
        double currentMagnitude = roundTo(magnitude(rotationVal), 3);
        // For example, ten magnitudes averaging 0.03 fall in the band above 0.008 and up to 0.05,
        // so SLOW_WALK is stored, 0.03 is returned and the list is emptied.
        if (recentMagnitudes.size() == 10) {
            double avgMangitudes = 0;
            int length = recentMagnitudes.size();
            for (int i = 0; i < length; i++) {
                avgMangitudes += (double) recentMagnitudes.get(i);
            }

            // The chained assignment makes the returned result equal to the average.
            result = avgMangitudes = avgMangitudes / length;
            if (avgMangitudes < 0.008) {
                Session.getInstance().setUserPdr("STATIC");
            } else if (avgMangitudes > 0.008 && avgMangitudes <= 0.05) {
                Session.getInstance().setUserPdr("SLOW_WALK");

            } else if (avgMangitudes > 0.05 && avgMangitudes <= 0.08) {
                Session.getInstance().setUserPdr("FAST_WALK");

            } else {
                Session.getInstance().setUserPdr("RUNNING");
            }
            recentMagnitudes.clear();
        } else {
            recentMagnitudes.add(currentMagnitude);
        }
        return result;
    }

    public void start() {
        if (sensorManager != null) {
            // Registers for linear acceleration at game rate; events then arrive in
            // onSensorChanged.
            sensorManager.registerListener(this, linearAccelSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_LINEAR_ACCELERATION:
                detectMotion(event.values);
                break;
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                // Copies just the three axes so that lastRotation owns its own array and does not
                // share the event's buffer.
                float[] rotationVal = {event.values[0], event.values[1], event.values[2]};
                double currentMagnitude = magnitude(rotationVal);
                if (-1 != lastMagnitude) {		// Skip the comparison on the first reading
                    if (similarity(currentMagnitude, lastMagnitude) > 0.9) {

                    }
                }
                // Kept for the comparison with the next gyroscope reading.
                lastMagnitude = currentMagnitude;
                lastRotation = rotationVal;
                break;

            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
