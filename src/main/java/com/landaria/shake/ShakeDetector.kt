/*
 * Turns accelerometer readings into shake events for any registered listeners. Each sensor event
 * updates a smoothed change in acceleration magnitude held in the object's shared fields. When
 * that value passes the threshold, every callback is notified, at most once per second. Callers
 * register listeners and start the sensor subscription separately, or do both with the combined
 * methods.
 */
package com.landaria.shake

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.landaria.global.App

import kotlin.math.abs
import kotlin.math.sqrt

object ShakeDetector {
    const val IS_LAUNCHED_WITH_DEMO_MODE = "IS_LAUNCHED_WITH_DEMO_MODE"
    private var accel = 0f
    private var accelCurrent = 0f
    private var accelLast = 0f
    private var lastAccelTime = 0L
    private const val SHAKE_THRESHOLD = 10
    private val callbacks = ArrayList<ShakerListener>()
    private val sensorListener: SensorEventListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            accelLast = accelCurrent
            // Length of the acceleration vector. A device lying still reads about (0, 0, 9.8),
            // which gives 9.8.
            accelCurrent = sqrt((x * x + y * y + z * z).toDouble()).toFloat()
            val delta = accelCurrent - accelLast
            // decaying sum of magnitude changes, so steady gravity is filtered out
            accel = accel * 0.9f + delta
            // For example, if the magnitude jumps from 9.8 to 25 while accel is near 0, then delta
            // is 15.2 and accel is about 15.2, which is above 10 and counts as a shake.
            if (abs(accel) > SHAKE_THRESHOLD) {
                val now = System.currentTimeMillis()
                // Events within a second of the last reported shake belong to the same shake: they
                // are dropped without updating the timestamp.
                if (now - lastAccelTime < 1000) {
                    return
                }
                if (callbacks.size > 0)
                    for (listener in callbacks)
                        listener.onShakeDetected()
                lastAccelTime = now
            }
        }
    }

    private val sensorManager: SensorManager
        get() {
            // App.get() must return a context here, because a null result makes the non-null cast
            // throw.
            return App.get()?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }

    fun startListening() {
        val sensorManager: SensorManager = sensorManager
        val accelerometer =
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorManager
            .registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stopListening() {
        sensorManager.unregisterListener(sensorListener)
    }
    /**
     * Duplicates are kept, so a listener added twice is notified twice per shake.
     */
    fun addCallback(callback: ShakerListener) {
        callbacks.add(callback)
    }
    fun removeCallback(callback: ShakerListener) {
        callbacks.remove(callback)
    }
    fun addCallbackAndStartListening(callback: ShakerListener) {
        addCallback(callback)
        startListening()
    }
    /**
     * The sensor is unregistered even if other callbacks are still in the list.
     */
    fun removeCallbackAndStopListening(callback: ShakerListener) {
        removeCallback(callback)
        stopListening()
    }
}
