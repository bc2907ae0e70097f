package ua.fenvovan.mp.common.ui.control

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

internal const val ProgressIndicatorShowDelayMs: Long = 1500L

/**
 * Returns true only if [active] stays true continuously for at least [delayMillis].
 * When [active] turns false, visibility resets immediately.
 */
@Composable
internal fun rememberDelayedVisibility(
    active: Boolean,
    delayMillis: Long = ProgressIndicatorShowDelayMs,
): Boolean {
    var visible by remember { mutableStateOf(false) }
    // A change of active cancels any pending delay, so a true spell shorter than delayMillis never
    // shows.
    LaunchedEffect(active, delayMillis) {
        if (!active) {
            visible = false
            return@LaunchedEffect
        }
        // Hidden again when delayMillis changes while active, until the new full delay passes.
        visible = false
        delay(delayMillis)
        visible = true
    }
    return visible
}
