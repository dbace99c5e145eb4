/*
 * Calls the listener after four strong movements close together on the accelerometer. Each reading
 * goes through a low-pass filter on each axis, and the largest gap between a raw value and its
 * filtered value counts as a jolt when it is at least 5. Jolts are counted while they stay within
 * 500 ms of the run's start. start must run before register, because register uses the sensor
 * manager that start sets.
 */
package com.dortevia.sdk.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.utils.StringDecryptor;

public class ShakeDetector implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Set at the first jolt of a run and at each reset, not at every jolt, so the 500 ms window is
     * measured from the start of the run.
     */
    private long lastShakeTime;
    private int shakeCount;

    /**
     * Holds the filter state between events and starts at zero. With gravity of about 9.8 on one
     * axis, the first filtered value is 0.2 × 9.8 = 1.96, giving a delta of 7.84, which already
     * counts as a jolt.
     */
    private float filteredValues[] = new float[3];

    private OnShakeListener listener;

    public interface OnShakeListener{
        void onShake();
    }

    public void setListener(OnShakeListener listener){
        this.listener = listener;
    }

    public void start(Context context){
        sensorManager = (SensorManager) context.getSystemService(StringDecryptor.decrypt(""));
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        register();
    }

    public void register(){
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        float delta = maxDelta(event);

        if (delta >= 5){
            if (shakeCount == 0){
                shakeCount++;
                lastShakeTime = System.currentTimeMillis();
            }else{
                long now =  System.currentTimeMillis();
                // A jolt arriving 500 ms or more after lastShakeTime starts a new run with a count
                // of 1.
                if ((now - lastShakeTime) >= 500){
                    resetShakeCount();
                    shakeCount += 1;
                }else{
                    shakeCount += 1;
                    Logger.debug(StringDecryptor.decrypt("") + shakeCount);
                    // Jolts at 0, 100, 200 and 300 ms reach a count of 4 at 300 ms, which calls
                    // the listener and resets the count.
                    if (shakeCount >= 4){
                      if(listener != null) listener.onShake();
                      resetShakeCount();
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //nothing
    }

    // Largest per-axis difference between the raw reading and its filtered value
    private float maxDelta(SensorEvent event){

        filteredValues[0] = lowPass(event.values[0], 0);
        filteredValues[1] = lowPass(event.values[1], 1);
        filteredValues[2] = lowPass(event.values[2], 2);

        float deltaX = event.values[0] - filteredValues[0];
        float deltaY = event.values[1] - filteredValues[1];
        float deltaZ = event.values[2] - filteredValues[2];

        return Math.max(Math.max(Math.abs(deltaX), Math.abs(deltaY)), Math.abs(deltaZ));
    }

    // Exponential low-pass filter over one axis
    private float lowPass(float rawValue, int index){
        // Each step keeps 80% of the previous filtered value and takes 20% of the new reading.
        final float alpha = 0.8f;
        return alpha * filteredValues[index] + (1 - alpha) * rawValue;
    }

    private void resetShakeCount(){
        shakeCount = 0;
        lastShakeTime = System.currentTimeMillis();
    }

}
