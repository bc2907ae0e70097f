/*
 * Tracks how many hosts report content taps, alongside a replaceable tap callback and a
 * Compose-observable flag.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ModuleHtmlContentTapRelay {
    var onContentTap: () -> Unit = {}

    var tapsCloseBalloon by mutableStateOf(false)

    private var registeredHosts: Int = 0

    val hasTapReportingHost: Boolean
        get() = registeredHosts > 0

    fun registerHost() {
        registeredHosts += 1
    }

    fun unregisterHost() {
        // Clamped so that an unmatched unregister leaves the count at zero.
        registeredHosts = (registeredHosts - 1).coerceAtLeast(0)
    }
}
