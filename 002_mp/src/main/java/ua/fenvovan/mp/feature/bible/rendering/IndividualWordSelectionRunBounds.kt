package ua.fenvovan.mp.feature.bible.rendering

/** Horizontal x-range of an individual word selection run. */
data class IndividualWordSelectionRunBounds(
    val left: Float,
    val right: Float,
)
