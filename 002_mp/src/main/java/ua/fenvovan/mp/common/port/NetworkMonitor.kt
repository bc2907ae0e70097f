package ua.fenvovan.mp.common.port

import kotlinx.coroutines.flow.Flow

interface NetworkMonitor {
    /**
     * Emits whether the device is online, and again whenever that changes.
     */
    val online: Flow<Boolean>
}
