/*
 * Answers chapter and verse number queries for one book of a module by resolving the book once and
 * caching the result. The result is either the native chapter list, with verses fetched later per
 * chapter, or a complete set of remapped verses for each current chapter. Every public query goes
 * through bookStructure, which keeps the insertion-ordered map in least-recently-used order and
 * trims it after each build. Module abbreviations are trimmed before they are used as cache keys
 * or passed to the repository.
 */
package ua.fenvovan.mp.domain.bible.versification

import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * Read model of a module's [chapter][listChapterNumbers] and [verse][listVerseNumbers] numbers
 * in **current versification** coordinates.
 *
 * For [modules with native versification][usesNativeNumbering] the values are the module's own.
 * Otherwise every stored native verse of the book is mapped into the current scheme through
 * the injected `toCurrentForModule` function and the numbers are derived from the result.
 * The resolved structure of a module/book is cached (bounded, least recently used evicted first)
 * together with per-chapter verse numbers; [invalidate] clears the cache.
 */
class CurrentVersificationStructure internal constructor(
    private val structureRepository: BibleModuleStructureRepository,
    private val toCurrentForModule: (BibleReferenceNative) -> BibleReference,
    private val usesModuleNativeNumbering: (String) -> Boolean,
) {

    /**
     * Adapts a VersificationCoordinator into the two function parameters that the internal primary
     * constructor takes.
     */
    constructor(
        structureRepository: BibleModuleStructureRepository,
        coordinator: VersificationCoordinator,
    ) : this(
        structureRepository = structureRepository,
        toCurrentForModule = { reference -> coordinator.toCurrentForModule(reference) },
        usesModuleNativeNumbering = { moduleAbbreviation ->
            coordinator.usesModuleNativeNumbering(moduleAbbreviation)
        },
    )

    /**
     * The abbreviation is stored trimmed, so abbreviations that differ only in surrounding spaces
     * share one entry.
     */
    private data class CacheKey(val moduleAbbreviation: String, val bookNumber: Int)

    /**
     * When remappedFullyBuilt is true, versesByChapter already holds every current chapter, so a
     * missing chapter has no verses. When it is false, verses are fetched lazily and memoized in
     * the mutable map.
     */
    private data class BookStructure(
        val chapterNumbers: List<Int>,
        val versesByChapter: MutableMap<Int, List<Int>>,
        val remappedFullyBuilt: Boolean,
    )

    /**
     * Insertion order doubles as recency order, because bookStructure re-inserts an entry on every
     * hit.
     */
    private val cache = LinkedHashMap<CacheKey, BookStructure>()

    fun invalidate() {
        cache.clear()
    }

    fun usesNativeNumbering(moduleAbbreviation: String): Boolean =
        usesModuleNativeNumbering(moduleAbbreviation)

    suspend fun listChapterNumbers(moduleAbbreviation: String, bookNumber: Int): List<Int> =
        bookStructure(moduleAbbreviation, bookNumber).chapterNumbers

    suspend fun listVerseNumbers(moduleAbbreviation: String, bookNumber: Int, chapterNumber: Int): List<Int> {
        val structure = bookStructure(moduleAbbreviation, bookNumber)
        // A cached list comes either from the remapped build or from an earlier lazy fetch for a
        // native module.
        structure.versesByChapter[chapterNumber]?.let { cached ->
            return cached
        }
        // In a remapped book, a chapter absent from the map has no current verses, so asking the
        // repository would return native numbers instead.
        if (structure.remappedFullyBuilt) return emptyList()

        // Only native-numbering books reach this point, where repository chapter numbers are
        // already current; the answer is memoized in the shared structure.
        val verseNumbers = structureRepository.listVerseNumbers(moduleAbbreviation.trim(), bookNumber, chapterNumber)
        structure.versesByChapter[chapterNumber] = verseNumbers
        return verseNumbers
    }

    suspend fun verseMaximumsByChapter(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: Collection<Int>,
    ): Map<Int, Int> {
        if (chapterNumbers.isEmpty()) return emptyMap()

        // Chapters with no verses are dropped: for chapters [1, 2] where only chapter 1 has verses
        // 1..20, the result is {1=20}.
        return chapterNumbers.mapNotNull { chapterNumber ->
            val maximumVerse = listVerseNumbers(moduleAbbreviation, bookNumber, chapterNumber).maxOrNull()
            maximumVerse?.let { chapterNumber to it }
        }.toMap()
    }

    private suspend fun bookStructure(moduleAbbreviation: String, bookNumber: Int): BookStructure {
        val moduleKey = moduleAbbreviation.trim()
        val cacheKey = CacheKey(moduleKey, bookNumber)
        // Removing and re-inserting the entry moves it to the end of the map, marking it most
        // recently used.
        cache[cacheKey]?.let { cached ->
            cache.remove(cacheKey)
            cache[cacheKey] = cached
            return cached
        }
        return buildBookStructure(moduleKey, bookNumber).also { structure ->
            cache[cacheKey] = structure
            trimCache()
        }
    }

    private fun trimCache() {
        // With a limit of 8, adding a ninth book evicts the first key, which is the one least
        // recently read or built.
        while (cache.size > MaxCachedBooks) {
            val eldest = cache.keys.firstOrNull() ?: return
            cache.remove(eldest)
        }
    }

    private suspend fun buildBookStructure(moduleAbbreviation: String, bookNumber: Int): BookStructure {
        val nativeChapters = structureRepository.listChapterNumbers(moduleAbbreviation, bookNumber)
        // Native modules keep the repository chapter list and leave verse lookups to
        // listVerseNumbers.
        if (usesModuleNativeNumbering(moduleAbbreviation)) {
            return BookStructure(
                chapterNumbers = nativeChapters,
                versesByChapter = mutableMapOf(),
                remappedFullyBuilt = false,
            )
        }

        // Each set collapses duplicates when several native verses map to the same current verse,
        // and keeps first-seen order until sorting.
        val versesByCurrentChapter = linkedMapOf<Int, LinkedHashSet<Int>>()
        nativeChapters.forEach { nativeChapterNumber ->
            structureRepository.listVerseNumbers(moduleAbbreviation, bookNumber, nativeChapterNumber)
                .forEach { nativeVerseNumber ->
                    val currentReference = toCurrentForModule(
                        BibleReferenceNative(
                            bookNumber = bookNumber,
                            chapterNumber = nativeChapterNumber,
                            verseNumber = nativeVerseNumber,
                            moduleAbbreviation = moduleAbbreviation,
                        ),
                    )
                    // Verses mapped into another book are not part of this book's structure.
                    if (currentReference.bookNumber != bookNumber) return@forEach
                    // A mapping without a verse number keeps the native one: native 3:5 mapped to
                    // chapter 4 with a null verse is stored as verse 5 of chapter 4.
                    versesByCurrentChapter
                        .getOrPut(currentReference.chapterNumber) { linkedSetOf() }
                        .add(currentReference.verseNumber ?: nativeVerseNumber)
                }
        }

        // Sorting is needed because remapping can produce chapters out of order; a chapter that
        // receives no mapped verses never appears.
        val chapterNumbers = versesByCurrentChapter.keys.sorted()
        return BookStructure(
            chapterNumbers = chapterNumbers,
            versesByChapter = chapterNumbers.associateWithTo(mutableMapOf()) { chapterNumber ->
                versesByCurrentChapter.getValue(chapterNumber).sorted()
            },
            remappedFullyBuilt = true,
        )
    }

    private companion object {
        /** Upper bound on the number of cached module/book structures. */
        const val MaxCachedBooks = 8
    }
}
