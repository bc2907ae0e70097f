/*
 * Chooses the book order used when module-defined order is not applied.
 */
package ua.fenvovan.mp.domain.bible.structure

enum class BibleBooksOrderFallback {
    STANDARD,
    EASTERN,
}
