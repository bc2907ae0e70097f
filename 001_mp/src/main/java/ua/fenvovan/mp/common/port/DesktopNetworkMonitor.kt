/*
 * Reports whether the machine has any network interface that is up, is not loopback and has a
 * non-loopback address, and exposes that answer as a state flow. The first value is computed
 * synchronously during construction. After that, a coroutine on the IO dispatcher re-checks every
 * pollIntervalMillis and writes the flow only when the answer changes.
 */
package ua.fenvovan.mp.common.port

import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * JVM/Desktop [NetworkMonitor] that observes active network interfaces.
 *
 * It polls interface state periodically and emits change events when connectivity flips.
 */
class DesktopNetworkMonitor(
    private val pollIntervalMillis: Long = DEFAULT_POLL_INTERVAL_MILLIS
) : NetworkMonitor {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is declared before the init block, so the polling loop always sees an initialized flow.
     */
    private val onlineFlow = MutableStateFlow(isCurrentlyOnline())

    override val online: Flow<Boolean> = onlineFlow.asStateFlow()

    init {
        scope.launch {
            while (isActive) {
                val isOnline = isCurrentlyOnline()
                // Collectors see a new value only when connectivity flips, for example from true
                // to false.
                if (onlineFlow.value != isOnline) onlineFlow.value = isOnline
                delay(pollIntervalMillis)
            }
        }
    }

    private fun isCurrentlyOnline(): Boolean {
        return try {
            NetworkInterface.getNetworkInterfaces()
                ?.toList()
                ?.any { iface ->
                    runCatching {
                        iface.isUp &&
                            !iface.isLoopback &&
                            iface.inetAddresses.toList().any { !it.isLoopbackAddress }
                    }.getOrDefault(false)
                }
                ?: false
        } catch (e: Exception) {
            // If the interfaces cannot be listed at all, for example because of a SocketException,
            // the machine is treated as offline.
            false
        }
    }

    companion object {
        const val DEFAULT_POLL_INTERVAL_MILLIS: Long = 2_000
    }
}
