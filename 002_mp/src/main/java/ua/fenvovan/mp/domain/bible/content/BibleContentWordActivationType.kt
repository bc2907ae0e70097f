/*
 * Lists the gestures a rendered Bible word can respond to.
 */
package ua.fenvovan.mp.domain.bible.content

enum class BibleContentWordActivationType {
    TAP,
    DOUBLE_TAP,
    CIRCULAR_MOVEMENT,
    HORIZONTAL_RUBBING,
}
