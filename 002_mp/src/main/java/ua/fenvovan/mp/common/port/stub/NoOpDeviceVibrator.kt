package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.DeviceVibrator

/** No-op суяк вибратора: ничего не трогает. */
object NoOpDeviceVibrator : DeviceVibrator {
    /** Ничего не делает, чтобы суяк не зависел от устройства. */
    override fun vibrateGently() {
    }
}
