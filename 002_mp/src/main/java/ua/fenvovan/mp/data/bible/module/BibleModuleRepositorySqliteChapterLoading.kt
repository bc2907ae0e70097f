/*
 * Loads a book's chapters from a module's SQLite database one at a time and emits each one into a
 * flow. The order comes from a list of chapter numbers, which an optional prioritizer can reorder
 * while loading runs. A callback runs before each load.
 */
package ua.fenvovan.mp.data.bible.module

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.bible.loading.BibleChapterRetrievalPrioritizer
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapter

/**
 * Chapters come back in the order of wanted; any number for which loadChapter yields null is
 * dropped, so the result can be shorter than wanted.
 */
private suspend fun BibleModuleRepositorySqlite.loadChaptersFromDatabase(
    database: SqliteDatabase,
    wanted: List<Int>,
    bookNumber: Int
): List<BibleModuleChapter> = wanted.mapNotNull { chapterNumber ->
    database.loadChapter(bookNumber, chapterNumber)
}

private suspend fun FlowCollector<BibleModuleChapter>.emitChaptersAround(
    repository: BibleModuleRepositorySqlite,
    loadOrder: List<Int>,
    beforeChapterLoad: suspend (chapterLoadIndex: Int) -> Unit,
    retrievalPrioritizer: BibleChapterRetrievalPrioritizer?,
    moduleAbbreviation: String,
    bookNumber: Int
) {
    // Works on a copy, so removing chapter numbers never changes the caller's loadOrder.
    val remaining = loadOrder.toMutableList()
    var chapterLoadIndex = 0
    while (remaining.isNotEmpty()) {
        // Receives 0, 1, 2 and so on, once for each chapter attempted, including chapters that
        // turn out to be missing.
        beforeChapterLoad(chapterLoadIndex++)
        // The prioritizer picks the next chapter; if there is no prioritizer or it returns null,
        // the first remaining number is used.
        val chapterNumber = retrievalPrioritizer?.pollFrom(remaining) ?: remaining.removeAt(0)
        // Each chapter uses its own withDatabase call, so the database is entered once per
        // chapter.
        val chapter = repository.withDatabase(moduleAbbreviation) { database ->
            with(repository) { database.loadChapter(bookNumber, chapterNumber) }
        }
        if (chapter != null) {
            emit(chapter)
        }
    }
}
