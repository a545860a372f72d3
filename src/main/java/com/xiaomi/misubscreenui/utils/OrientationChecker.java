/*
 * Answers two blocking questions about how the device lies, using one shared sensor listener whose
 * callbacks run on a private handler thread. isFrontFaceUp waits up to 500 ms for a gravity
 * reading. isFlatOnTable waits up to 250 ms until accelerometer and magnetic readings yield an
 * orientation. onSensorChanged stores each reading and, once it has a gravity reading or an
 * orientation, unregisters and notifies the waiting caller; when nothing arrives in time, both
 * checks return true. A separate screen-down listener, registered after the first gravity reading
 * when that sensor exists, keeps mIsBackFaceUp current and short-circuits isFrontFaceUp.
 */
package com.xiaomi.misubscreenui.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

public class OrientationChecker implements SensorEventListener {
    private static OrientationChecker sInstance;
    /**
     * Sensor callbacks land on this thread, so callers must block on another one; called from
     * calcThread, a check cannot receive readings and falls back to its timeout result.
     */
    private HandlerThread calcThread;
    private Handler calcHandler;
    private long lastCheckTime;
    private final Context context;
    Sensor accelerometerSensor;
    float[] accelerometerValues;
    Sensor magneticSensor;
    float[] magneticValues;
    private float[] orientationValues;
    private Sensor mGravitySensor;
    private float[] mGravityValue;
    private final int screenDownFlag = 65538;
    private final int sensorDelay = 2;
    public boolean mIsBackFaceUp;
    private boolean mHasInitScreenDownSensor;
    private Sensor mScreendownSensor;
    private SensorManager mSensorManager;
    private final SensorEventListener mScreenDownSensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // A first value equal to 2.0 sets the flag; any other value clears it.
            OrientationChecker.this.mIsBackFaceUp = sensorEvent.values[0] == 2.0f;
        }
    };

    private OrientationChecker(Context context) {
        // The application context keeps the singleton from holding a shorter-lived context.
        this.context = context.getApplicationContext();
        initSensors();
    }

    public static synchronized OrientationChecker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OrientationChecker(context);
        }
        return sInstance;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void initSensors() {
        this.mSensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometerSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magneticSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.mGravitySensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        this.mScreendownSensor = this.mSensorManager.getDefaultSensor(33171037);
        this.calcThread = new HandlerThread("OrientationCalcThread");
        this.calcThread.start();
        this.calcHandler = new Handler(this.calcThread.getLooper());
    }

    public boolean isFrontFaceUp() {
        if (this.mIsBackFaceUp) {
            return false;
        }
        this.lastCheckTime = System.currentTimeMillis();
        // Cleared so a reading from an earlier call cannot answer this one.
        this.mGravityValue = null;
        this.mSensorManager.registerListener(this, this.mGravitySensor, SensorManager.SENSOR_DELAY_NORMAL, this.calcHandler);
        synchronized (this) {
            try {
                // A notify that arrives before this wait starts is lost; the wait then runs its
                // full timeout, but the stored reading is still used.
                wait(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (this.mGravityValue == null) {
            this.mSensorManager.unregisterListener(this);
            return true;
        }
        // Gravity along z above 3 m/s² counts as face up: lying face up gives about 9.8, standing
        // on edge about 0 and lying face down about -9.8.
        boolean isFront = this.mGravityValue[2] > 3.0d;
        // The screen-down listener is registered once, after a first successful reading, and stays
        // registered.
        if (!this.mHasInitScreenDownSensor) {
            initScreenDownSensor();
        }
        this.mSensorManager.unregisterListener(this);
        return isFront;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            this.accelerometerValues = sensorEvent.values;
        }
        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            this.magneticValues = sensorEvent.values;
        }
        if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
            this.mGravityValue = sensorEvent.values;
        }
        // isFlatOnTable's orientation comes from an accelerometer and a magnetic reading.
        if (this.orientationValues == null && this.accelerometerValues != null && this.magneticValues != null) {
            float[] rotation = new float[9];
            // getRotationMatrix returns false when the readings cannot form a matrix, which leaves
            // the orientation null until a later event.
            if (SensorManager.getRotationMatrix(rotation, null, this.accelerometerValues, this.magneticValues)) {
                this.orientationValues = SensorManager.getOrientation(rotation, new float[3]);
            }
        }
        // A gravity reading or a computed orientation wakes the waiter. Unregistering here stops
        // further callbacks before the caller resumes.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY || this.orientationValues != null) {
            this.mSensorManager.unregisterListener(this);
            synchronized (this) {
                notify();
            }
        }
    }

    private void initScreenDownSensor() {
        if (this.mScreendownSensor != null) {
            this.mSensorManager.registerListener(this.mScreenDownSensorListener, this.mScreendownSensor, SensorManager.SENSOR_DELAY_NORMAL);
            this.mHasInitScreenDownSensor = true;
        }
    }

    public boolean isFlatOnTable() {
        this.lastCheckTime = System.currentTimeMillis();
        this.orientationValues = null;
        this.accelerometerValues = null;
        this.mSensorManager.registerListener(this, this.accelerometerSensor, SensorManager.SENSOR_DELAY_UI, this.calcHandler);
        this.mSensorManager.registerListener(this, this.magneticSensor, SensorManager.SENSOR_DELAY_UI, this.calcHandler);
        synchronized (this) {
            try {
                wait(250);
            } catch (InterruptedException e) {
            }
        }
        if (this.orientationValues == null) {
            this.mSensorManager.unregisterListener(this);
            return true;
        }
        int PITCH_PANEL = 20;
        boolean isFlatOnTable = false;
        // getOrientation gives azimuth, pitch and roll in radians; pitch and roll are turned into
        // whole degrees, with the sign dropped from roll.
        int pitch = (int) Math.toDegrees(orientationValues[1]);
        int roll = Math.abs((int) Math.toDegrees(orientationValues[2]));
        // With positive pitch, the result needs a pitch of at most 20 and a roll of at least 70;
        // otherwise a roll of at least 70 or a pitch of -70 or lower is enough. Pitch 10 with roll
        // 80 gives true, pitch 30 with roll 90 gives false, and pitch -75 with roll 0 gives true.
        if (pitch > 0) {
            if (pitch <= PITCH_PANEL) {
                if (roll >= PITCH_PANEL + 50) {
                    isFlatOnTable = true;
                }
            }
        } else if (roll >= PITCH_PANEL + 50 || pitch <= -PITCH_PANEL - 50) {
            isFlatOnTable = true;
        }
        this.mSensorManager.unregisterListener(this);
        return isFlatOnTable;
    }

}
