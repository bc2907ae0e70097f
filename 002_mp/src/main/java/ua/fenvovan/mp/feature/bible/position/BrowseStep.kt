/*
 * Lists the position picker's three browse steps in declaration order: books, chapters, verses.
 */
package ua.fenvovan.mp.feature.bible.position

enum class BrowseStep {
    BOOKS, CHAPTERS, VERSES
}
