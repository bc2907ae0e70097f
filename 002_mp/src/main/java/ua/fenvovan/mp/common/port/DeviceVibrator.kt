/*
 * Abstraction for triggering one gentle vibration on the device.
 */
package ua.fenvovan.mp.common.port

interface DeviceVibrator {
    fun vibrateGently()
}
