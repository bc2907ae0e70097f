package ua.fenvovan.mp.feature.bible.position

/**
 * Private to this file, so no other file can use it; pixel sizes.
 */
private data class FitLabelSize(
    val widthPx: Int,
    val heightPx: Int,
)
