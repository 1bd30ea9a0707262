/*
 * Receives a call from ShakeDetector each time a shake is reported.
 */
package com.landaria.shake

interface ShakerListener {
    fun onShakeDetected()
}
