package ua.fenvovan.mp.common.ui.overlay

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlin.ranges.coerceAtLeast

/**
 * Tracks whether any in-tree floating popup is open within this subtree.
 * Each [onPopupShown] must be balanced by [onPopupHidden] when the popup hides; the count never drops below zero.
 */
@Stable
class InTreePopupRegistry {
    private var openCount by mutableIntStateOf(0)

    val isAnyOpen: Boolean
        get() = openCount > 0

    fun onPopupShown() {
        openCount++
    }

    fun onPopupHidden() {
        // Clamped so an unmatched hide cannot go negative and keep isAnyOpen false after the next
        // show.
        openCount = (openCount - 1).coerceAtLeast(0)
    }
}
