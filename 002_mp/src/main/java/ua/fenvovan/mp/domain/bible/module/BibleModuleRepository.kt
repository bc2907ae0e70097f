package ua.fenvovan.mp.domain.bible.module

import kotlinx.coroutines.flow.firstOrNull
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.loading.BibleChapterRetrievalPrioritizer
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.dictionary.MorphologyModuleData

/**
 * Null gives false. "true" and "yes" match ignoring case; "1" must match exactly.
 */
internal fun String?.toBooleanValue(): Boolean =
    equals("true", true) || this == "1" || equals("yes", true)

/**
 * Read-only access to imported Bible modules.
 */
interface BibleModuleRepository {
    /** Lists the abbreviations of the available Bible modules. */
    suspend fun listModuleAbbreviations(): List<String>

    /** Loads the metadata row for one Bible module. */
    suspend fun loadInfo(moduleAbbreviation: String): BibleModuleInfo?

    /** Loads the content features of one Bible module. */
    suspend fun loadContentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures?

    /** Loads one module or book HTML introduction block when present. */
    suspend fun loadIntroduction(
        moduleAbbreviation: String,
        bookNumber: Int,
    ): String? = null

    /**
     * Combines the module's detailed info and its module-level introduction,
     * separated by a rule when both are present.
     */
    suspend fun loadModuleIntroduction(moduleAbbreviation: String): String? {
        val moduleInfo = loadInfo(moduleAbbreviation)
        // A missing info row or a missing "detailed_info" value becomes an empty string.
        val detailedInfo = moduleInfo?.values?.get("detailed_info").orEmpty()
        // Book number 0 asks for the module-level introduction.
        val introduction = loadIntroduction(moduleAbbreviation, 0).orEmpty()
        return when {
            // When both parts are blank, the result is null rather than an empty string.
            detailedInfo.isBlank() -> introduction.takeIf { it.isNotBlank() }
            introduction.isBlank() -> detailedInfo
            else -> detailedInfo + "<hr size='0'/>" + introduction
        }
    }

    /** Returns content features only when they are already cached. */
    suspend fun peekCachedContentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures? = null

    /** Lists the book descriptors of one module. */
    suspend fun listBookDescriptors(moduleAbbreviation: String): List<BibleModuleBookDescriptor> = emptyList()

    /** Loads one book descriptor. */
    suspend fun loadBookDescriptor(moduleAbbreviation: String, bookNumber: Int): BibleModuleBookDescriptor?

    /** Returns available chapter numbers for the selected book. */
    suspend fun loadChapterNumbers(moduleAbbreviation: String, bookNumber: Int): List<Int> =
        loadChaptersAround(
            moduleAbbreviation = moduleAbbreviation,
            bookNumber = bookNumber,
            currentChapterNumber = 1,
        ).chapterNumbers

    /** Loads the morphology data used by one module. */
    suspend fun loadMorphologyModuleData(moduleAbbreviation: String): MorphologyModuleData = MorphologyModuleData.EMPTY

    /** Returns available verse numbers for one chapter. */
    suspend fun loadVerseNumbers(moduleAbbreviation: String, bookNumber: Int, chapterNumber: Int): List<Int> =
        emptyList()

    /** Clears repository-level metadata caches. */
    suspend fun invalidateCachedModuleMetadata() = Unit

    /** Retains a read session on one module; returns whether it was retained. */
    suspend fun retainReadSession(moduleAbbreviation: String): Boolean = true

    /** Releases one Bible module connection retained by [retainReadSession]. */
    suspend fun releaseReadSession(moduleAbbreviation: String) = Unit

    /** Runs a read-only block while keeping the selected module connection alive. */
    suspend fun <T> withRetainedReadSession(moduleAbbreviation: String, block: suspend () -> T): T {
        // Retain is called outside the try, so if it throws, nothing is released. Release runs
        // only when retain returned true, and it still runs when the block throws.
        val acquired = retainReadSession(moduleAbbreviation)
        try {
            return block()
        } finally {
            if (acquired) {
                releaseReadSession(moduleAbbreviation)
            }
        }
    }

    /** Loads the reference bounds of one module. */
    suspend fun loadReferenceBounds(moduleAbbreviation: String): BibleModuleReferenceBounds =
        BibleModuleReferenceBounds(emptyMap(), emptyMap())

    /** Loads verses of one chapter within a native verse range. */
    suspend fun loadVersesByNativeRange(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumberStart: Int,
        verseNumberEnd: Int = 0,
    ): List<BibleModuleVerse> = emptyList()

    /** Loads verse texts for many native coordinates, keyed by their storage lookup form. */
    suspend fun loadVerseTextsByNativeKeys(
        moduleAbbreviation: String,
        keys: Collection<NativeVerseKey>,
    ): Map<NativeVerseKey, String> {
        if (keys.isEmpty()) return emptyMap()
        // Keeps entries in the order of the first occurrence of each lookup key.
        val result = LinkedHashMap<NativeVerseKey, String>()
        // Keys are normalized to their storage lookup form before deduplication, so the result is
        // keyed by that form rather than by the caller's keys. Two keys with the same lookup form
        // cost one query.
        keys.map { it.forStorageLookup() }.distinct().forEach { key ->
            val verse = loadVersesByNativeRange(
                moduleAbbreviation = moduleAbbreviation,
                bookNumber = key.bookNumber,
                chapterNumber = key.chapterNumber,
                verseNumberStart = key.verseNumber,
                verseNumberEnd = key.verseNumber,
            ).firstOrNull()
            // Verses that are not found or have no text are left out rather than mapped to an
            // empty string.
            verse?.text?.let { result[key] = it }
        }
        return result
    }

    /** Loads the chapters of one book around the current chapter. */
    suspend fun loadChaptersAround(
        moduleAbbreviation: String,
        bookNumber: Int,
        currentChapterNumber: Int,
        beforeChapterLoad: suspend (chapterNumber: Int) -> Unit = {},
        retrievalPrioritizer: BibleChapterRetrievalPrioritizer? = null,
    ): BibleModuleChapterLoad

    /** Loads explicit chapters in [chapterNumbers], deduplicated and ordered by chapter number. */
    suspend fun loadChapters(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: Collection<Int>,
    ): List<BibleModuleChapter> {
        // Non-positive chapter numbers are dropped. For example, [3, 0, 1, 3] becomes [1, 3].
        val requested = chapterNumbers
            .filter { it > 0 }
            .distinct()
            .sorted()
        if (requested.isEmpty()) return emptyList()

        return buildList {
            requested.forEach { chapterNumber ->
                val loaded = loadChaptersAround(
                    moduleAbbreviation = moduleAbbreviation,
                    bookNumber = bookNumber,
                    currentChapterNumber = chapterNumber,
                )
                // Each requested chapter costs one loadChaptersAround call. Only the exact chapter
                // is kept, and a chapter absent from the load is skipped, so the result can be
                // shorter than the request.
                loaded.chapters.firstOrNull { chapter -> chapter.chapterNumber == chapterNumber }?.let(::add)
            }
        }
    }
}
