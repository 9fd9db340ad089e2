package com.lemon.faceu.openglfilter.direction;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lemon.faceu.openglfilter.common.FilterEnvironment;

/**
 * Tells which way up the phone is held, from gravity. Directions are the frame's for the face
 * detector: 1 upright, 2 turned a quarter clockwise, 3 upside down, 0 a quarter anticlockwise
 * (mirrored for the front camera). getDirection() moves only once the phone is well inside a
 * quarter (30 degrees either side of it); getDetectedDirection() is the nearest quarter now.
 */
public class DirectionDetector implements SensorEventListener {

    public interface AngleListener {
        /**
         * The phone's angle clockwise from upright in degrees, or -1 when it lies flat.
         */
        void onAngleChanged(int phoneAngle);
    }

    private static final int STABLE_RANGE = 30;

    final int sensorType;
    SensorManager sensorManager;
    AngleListener angleListener;
    volatile boolean frontFace = true;
    volatile int direction = 1;
    volatile int detectedDirection = 1;
    volatile int degrees = 0;
    int lastAngle = -2;

    /**
     * sensorType is an android.hardware.Sensor type to read gravity from; 0 for the accelerometer.
     */
    public DirectionDetector(int sensorType) {
        this.sensorType = sensorType;
    }

    public void start() {
        Context context = FilterEnvironment.getContext();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        Sensor sensor = sensorType > 0 ? sensorManager.getDefaultSensor(sensorType) : null;
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    public void setFacing(boolean front) {
        this.frontFace = front;
    }

    public boolean getFrontFace() {
        return frontFace;
    }

    public void setAngleListener(AngleListener listener) {
        this.angleListener = listener;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * The phone's turn clockwise from upright in whole quarters (0, 90, 180 or 270), not mirrored;
     * it moves with getDirection().
     */
    public int getDegrees() {
        return degrees;
    }

    public int getDetectedDirection() {
        return detectedDirection;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        onGravity(event.values[0], event.values[1], event.values[2]);
    }

    void onGravity(float x, float y, float z) {
        int angle = phoneAngle(x, y, z);
        if (angle != lastAngle) {
            lastAngle = angle;
            AngleListener listener = angleListener;
            if (listener != null) {
                listener.onAngleChanged(angle);
            }
        }
        if (angle == -1) {
            return;
        }
        int quarter = ((angle + 45) / 90) % 4;
        detectedDirection = toDirection(quarter);
        int offset = Math.abs(angle - quarter * 90);
        if (Math.min(offset, 360 - offset) <= STABLE_RANGE) {
            direction = detectedDirection;
            degrees = quarter * 90;
        }
    }

    int toDirection(int quarter) {
        if (frontFace && (quarter == 1 || quarter == 3)) {
            quarter = 4 - quarter;
        }
        return (quarter + 1) % 4;
    }

    /**
     * Degrees clockwise from upright, or -1 when gravity lies mostly along the screen's normal.
     */
    static int phoneAngle(float x, float y, float z) {
        if (4 * (x * x + y * y) < z * z) {
            return -1;
        }
        int angle = 90 - Math.round((float) Math.toDegrees(Math.atan2(y, -x)));
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
