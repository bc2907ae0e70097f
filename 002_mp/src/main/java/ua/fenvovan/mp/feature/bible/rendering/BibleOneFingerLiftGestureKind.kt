package ua.fenvovan.mp.feature.bible.rendering

/**
 * Kind of gesture recognized for a single finger when it lifts.
 */
enum class BibleOneFingerLiftGestureKind {
    /**
     * The lift matched none of the recognized gestures.
     */
    NONE,
    HORIZONTAL_SWIPE,
    HORIZONTAL_RUBBING,
    CIRCULAR_MOVEMENT,
}
