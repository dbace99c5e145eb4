/*
 * Feeds ShakeDetector accelerometer events along the x axis and counts onShake calls. Four events
 * of strength 20 back to back give one shake. Four of strength 20 that are 550 ms apart, or four
 * of strength 3, give none.
 */
package com.dortevia.sdk.managers;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    /**
     * Shared by every detector the test builds, so the second check still expects the single shake
     * from the first.
     */
    private int shakes;

    private void move(ShakeDetector detector, float strength, int times, long pauseMs) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            SensorEvent event = SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {strength, 0, 0}).build();
            detector.onSensorChanged(event);
            // A real sleep, so four moves 550 ms apart take over two seconds.
            Thread.sleep(pauseMs);
        }
    }

    private ShakeDetector detector() {
        ShakeDetector detector = new ShakeDetector();
        detector.setListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                shakes++;
            }
        });
        return detector;
    }

    @Test
    public void fourStrongMovementsWithinHalfASecondShake() throws InterruptedException {
        move(detector(), 20, 4, 0);
        assertEquals(1, shakes);

        move(detector(), 20, 4, 550);
        move(detector(), 3, 4, 0);
        assertEquals(1, shakes);
    }
}
