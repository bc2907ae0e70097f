/*
 * Options for whether Bible text scrolls by screen or by verse.
 */
package ua.fenvovan.mp.domain.profile.bible

enum class BibleTextScrollBy {
    SCREEN,
    SINGLE_VERSE,
    SINGLE_VERSE_WHEN_SEVERAL_WINDOWS
}
