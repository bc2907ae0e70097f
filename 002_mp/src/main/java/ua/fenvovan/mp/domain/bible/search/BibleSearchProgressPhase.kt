/*
 * Phases of searching one module; indexing and searching share one progress weight and formatting
 * has its own.
 */
package ua.fenvovan.mp.domain.bible.search

enum class BibleSearchProgressPhase {
    INDEXING,
    SEARCHING,
    FORMATTING
}
