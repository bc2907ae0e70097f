/*
 * Names the two numeric parts of a position, chapter and verse.
 */
package ua.fenvovan.mp.feature.bible.position

enum class KeypadNumberPart {
    CHAPTER,
    VERSE,
}
