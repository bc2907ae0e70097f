/*
 * Lists six kinds of failure for a typed position entry.
 */
package ua.fenvovan.mp.feature.bible.position

enum class PositionEntryError {
    EMPTY,
    NO_BOOK,
    AMBIGUOUS_BOOK,
    CHAPTER,
    VERSE,
    RANGE,
}
