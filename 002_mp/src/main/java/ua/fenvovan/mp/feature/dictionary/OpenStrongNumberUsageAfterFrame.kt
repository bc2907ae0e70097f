/*
 * Waits for the next frame, then passes the topic to the usage callback.
 */
package ua.fenvovan.mp.feature.dictionary

import androidx.compose.runtime.withFrameNanos

private suspend fun openStrongNumberUsageAfterFrame(
    topic: String,
    onOpenStrongNumberUsage: (String) -> Unit
) {
    withFrameNanos { }
    onOpenStrongNumberUsage(topic)
}
