package ua.fenvovan.mp.feature.bible.session

import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * State of the Bible session: which Bible window is current, the current reference,
 * and which window should apply that reference.
 */
data class BibleSessionState(
    /** ID of the currently active Bible window. */
    val currentBibleWindowId: String? = null,
    /** Global reference for navigation. */
    val currentBibleReference: BibleReference? = null,
    /** Window that should apply [currentBibleReference]. */
    val referenceTargetBibleWindowId: String? = null,
) {
    /** True when this window is the active one. */
    fun currentBibleWindow(windowId: String): Boolean {
        // A null currentBibleWindowId never equals a String, so this returns false for every
        // window while none is active.
        return currentBibleWindowId == windowId
    }
}
