package ua.fenvovan.mp.domain.bible.randomverse

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures

/**
 * Bible-module access that the random-verse engine needs.
 */
interface RandomVerseModuleAccess {
    /**
     * Runs [block] with the module open for reading and returns its result.
     */
    suspend fun <T> withModuleRead(
        moduleAbbreviation: String,
        block: suspend () -> T,
    ): T

    /**
     * The default keeps the order and any duplicates of listBooks. Implementations may override it
     * when titles are not needed.
     */
    suspend fun listBookNumbers(moduleAbbreviation: String): List<Int> =
        listBooks(moduleAbbreviation).map { it.bookNumber }

    /**
     * Books stored in the module. The default listBookNumbers reads this, so it is queried even
     * when only numbers are wanted.
     */
    suspend fun listBooks(moduleAbbreviation: String): List<RandomVerseBookInfo>

    /** Stored chapter numbers of the book. */
    suspend fun listChapterNumbers(moduleAbbreviation: String, bookNumber: Int): List<Int>

    /** Stored verse numbers of the chapter. */
    suspend fun listVerseNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
    ): List<Int>

    /** Content features of the module. */
    suspend fun contentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures

    /** Language of the module. */
    suspend fun moduleLanguage(moduleAbbreviation: String): String

    /**
     * Verse texts of [chapterNumber], keyed by verse number in the current numbering.
     */
    suspend fun verseTextsInCurrentNumbering(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
    ): Map<Int, String>

    /**
     * Converts a stored chapter position into a reference in the current numbering.
     */
    fun storedChapterToCurrent(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        russianNumbering: Boolean,
    ): BibleReference

    /** Whether the module's current versification is the Russian one. */
    fun isCurrentVersificationRussian(moduleAbbreviation: String): Boolean
}
