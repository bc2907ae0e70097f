/*
 * A NetworkMonitor for tests whose online flag starts at the constructor value and changes only
 * through setOnline; setting the same value again emits nothing.
 */
package ua.fenvovan.mp.common.port.stub

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import ua.fenvovan.mp.common.port.NetworkMonitor

class FakeNetworkMonitor(initiallyOnline: Boolean = true) : NetworkMonitor {
    private val onlineFlow = MutableStateFlow(initiallyOnline)

    override val online: Flow<Boolean> = onlineFlow.asStateFlow()

    fun setOnline(online: Boolean) {
        onlineFlow.value = online
    }
}
