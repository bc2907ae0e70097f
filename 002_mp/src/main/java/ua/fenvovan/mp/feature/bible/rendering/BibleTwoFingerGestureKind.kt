package ua.fenvovan.mp.feature.bible.rendering

/**
 * Two-finger gesture kinds. UNDECIDED marks a gesture not yet classified.
 */
internal enum class BibleTwoFingerGestureKind {
    UNDECIDED,
    PINCH,
    HORIZONTAL_SWIPE,
}
