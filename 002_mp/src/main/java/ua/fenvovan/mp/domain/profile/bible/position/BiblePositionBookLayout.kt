/*
 * Offers exactly two choices, LIST and GRID, with no fields or behaviour of their own.
 */
package ua.fenvovan.mp.domain.profile.bible.position

enum class BiblePositionBookLayout {
    LIST,
    GRID,
}
