package ua.fenvovan.mp.common.ui.control

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Ensures at most one top-bar hover tooltip is displayed at a time.
 *
 * The currently active top-bar control tooltip is owned by the controller identified by
 * [owner]; the owner drops ownership via [release]. Driven by Compose state, so a consumer
 * composing a tooltip observes [owner] reactively as the owner changes.
 */
object ActiveWindowControlTooltip {
    /** Identity of the controller whose tooltip is currently active, or null when none is showing. */
    var owner: Any? by mutableStateOf(null)

    /** Releases [token]'s ownership. A call by a non-owner is a no-op. */
    fun release(token: Any) {
        // Identity check, so a late release from an earlier owner cannot clear a tooltip that
        // another controller has since claimed.
        if (owner === token) owner = null
    }
}
