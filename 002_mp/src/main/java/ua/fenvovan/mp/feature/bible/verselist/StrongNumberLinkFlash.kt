/*
 * Drives a short highlight of a tapped Strong number link. start sets the observable tag at once
 * and launches a delayed reset in the caller's scope, so only one reset job is pending at a time.
 */
package ua.fenvovan.mp.feature.bible.verselist

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Observes which Strong number link (if any) is currently flashing. [start]
 * immediately flips this state to that link's tag, then clears it again after
 * [FLASH_DURATION_MILLIS].
 */
class StrongNumberLinkFlash {
    /** Tag of the Strong number link currently mid-flash, or null if none. */
    var tag: String? by mutableStateOf(null)
        private set

    private var job: Job? = null

    /** Starts (or restarts) the flash for [tag], cancelling any pending reset. */
    fun start(tag: String, scope: CoroutineScope) {
        // Cancelling the earlier reset stops an old timer from clearing a newly started flash too
        // early.
        job?.cancel()
        this.tag = tag
        job = scope.launch {
            delay(FLASH_DURATION_MILLIS)
            // The property needs qualifying here because the parameter tag shadows it.
            this@StrongNumberLinkFlash.tag = null
        }
    }

    private companion object {
        const val FLASH_DURATION_MILLIS = 350L
    }
}
