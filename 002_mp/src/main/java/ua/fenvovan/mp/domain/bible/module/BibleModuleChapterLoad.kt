package ua.fenvovan.mp.domain.bible.module

import kotlinx.coroutines.flow.Flow

/**
 * Chapters of a book: [chapterNumbers] lists their numbers and [chapters] emits their contents.
 * [maxVerseNumberInBook] defaults to 0.
 */
data class BibleModuleChapterLoad(
    val chapterNumbers: List<Int>,
    val chapters: Flow<BibleModuleChapter>,
    val maxVerseNumberInBook: Int = 0,
)
