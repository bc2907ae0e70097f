/*
 * Names four click actions as a closed set of enum constants.
 */
package ua.fenvovan.mp.feature.bible.rendering

enum class BibleModifierClickAction {
    ENTER_SELECTION,
    TOGGLE_VERSE,
    EXTEND_VERSE_RANGE,
    TOGGLE_WORD
}
