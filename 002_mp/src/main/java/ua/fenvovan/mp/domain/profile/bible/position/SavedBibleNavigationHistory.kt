package ua.fenvovan.mp.domain.profile.bible.position

/**
 * The Bible page's back/forward stack.
 *
 * `currentIndex` points at the active entry in `items`, or is `-1` when nothing
 * has been recorded yet. `afterJump` defaults to `true`.
 */
data class SavedBibleNavigationHistory(
    val currentIndex: Int = -1,
    val items: List<SavedBiblePosition> = emptyList(),
    val afterJump: Boolean = true,
) {
    companion object {
        /**
         * currentIndex is -1 and items is empty, so no entry is active.
         */
        val EMPTY: SavedBibleNavigationHistory = SavedBibleNavigationHistory()
    }
}
