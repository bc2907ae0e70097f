package ua.fenvovan.mp.feature.bible.window

/**
 * A textual check row in the window menu: its label width and whether it is nested.
 */
data class BibleWindowMenuTextualCheckRow(
    val labelWidthPx: Int,
    val nested: Boolean,
)
