/*
 * Classifies a two-finger gesture as still undecided, a pinch, or a horizontal swipe.
 */
package ua.fenvovan.mp.feature.bible.rendering

enum class BibleTwoFingerGestureKind {
    UNDECIDED,
    PINCH,
    HORIZONTAL_SWIPE,
}
