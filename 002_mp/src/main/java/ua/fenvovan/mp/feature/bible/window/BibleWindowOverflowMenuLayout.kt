package ua.fenvovan.mp.feature.bible.window

/**
 * Precomputed column geometry for the per-window overflow popup.
 *
 * **menuColumnLeftPx** / **menuColumnWidthPx** — menu column bounds.
 * **verticalOffsetPx** — vertical offset of the menu.
 * **iconStripHeightPx** — height of the icon strip row.
 */
data class BibleWindowOverflowMenuLayout(
    val menuColumnLeftPx: Int,
    val menuColumnWidthPx: Int,
    val verticalOffsetPx: Int,
    val iconStripHeightPx: Int,
)
