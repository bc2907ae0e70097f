package ua.fenvovan.mp.feature.bible.position

/**
 * Picker steps, declared in drill-down order: book, then chapter, then verse.
 */
internal enum class BrowseStep {
    BOOKS, CHAPTERS, VERSES
}
