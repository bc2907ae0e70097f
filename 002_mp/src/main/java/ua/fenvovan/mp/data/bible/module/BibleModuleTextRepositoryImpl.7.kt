/*
 * Supports a Bible module text repository by formatting chapter titles and verse number labels,
 * splitting verses into segments, and picking which chapter blocks to load. Settings and lookups
 * arrive as constructor functions and are called when needed rather than stored as values. Titles
 * and verse labels both map a native module reference into the current versification with
 * toCurrent, passing the module's own versification id from moduleVersificationId, and leave the
 * label text to BibleReferenceDisplayFormatter. Segment splitting suspends while it asks
 * segmentSplitPlanFor for a plan for each stored verse. The companion helpers check whether every
 * chapter has a loaded block and which chapters to load first.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.BibleBookNotInModuleException
import ua.fenvovan.mp.domain.bible.BibleModuleNotAvailableException
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadRequest
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapter
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.structure.BibleBookChapterOrder
import ua.fenvovan.mp.domain.bible.versification.BibleChapterVersificationSplitter
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceDisplayFormatter
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.bible.versification.VersificationVerseSplitPlan

/**
 * By default moduleVersificationId returns null for every module and book. segmentSplitPlanFor
 * takes the module abbreviation, book, chapter and stored verse number, in that order.
 */
class BibleModuleTextRepositoryImpl(
    private val currentVersification: () -> CurrentVersification?,
    private val moduleVersificationId: (String, Int) -> String? = { _, _ -> null },
    private val showModuleVersificationWhereDiffers: () -> Boolean,
    private val usingNationalDigits: () -> Boolean,
    private val segmentSplitPlanFor: suspend (String, Int, Int, Int) -> VersificationVerseSplitPlan?,
) : BibleModuleTextRepository {

    /**
     * Chapter title with the chapter number mapped into the current versification; without a current
     * versification the module's own chapter number is used.
     */
    private fun formattedChapterTitle(
        info: BibleModuleInfo,
        moduleAbbreviation: String,
        bookNumber: Int,
        chapter: BibleModuleChapter
    ): String {
        val preferNationalDigits = usingNationalDigits()
        val originalChapterNumber = chapter.chapterNumber
        val versification = currentVersification()
            ?: return info.chapterTitle(bookNumber, originalChapterNumber, preferNationalDigits)
        // The anchor is the first verse with a positive number, so a verse 0 entry is skipped. For
        // verses 0, 1 and 2 the anchor is verse 1. A chapter with no positive verse falls back to
        // 1.
        val firstVerseNumber = chapter.verses.firstOrNull { it.verseNumber > 0 }?.verseNumber ?: 1
        val anchor = BibleReferenceNative(
            bookNumber = bookNumber,
            chapterNumber = originalChapterNumber,
            verseNumber = firstVerseNumber,
            moduleAbbreviation = moduleAbbreviation,
        )
        // The current chapter number for the whole title comes from mapping this single anchor
        // verse.
        val current = versification.toCurrent(anchor, moduleVersificationId(moduleAbbreviation, bookNumber))
        val chapterNumberLabel = BibleReferenceDisplayFormatter.formatChapterNumberLabel(
            currentChapter = current.chapterNumber,
            nativeChapter = originalChapterNumber,
            showModuleVersification = showModuleVersificationWhereDiffers(),
            localizeNumber = { info.localizeNumber(bookNumber, it, preferNationalDigits) }
        )
        // This overload takes the finished label, so the national digits choice is applied only
        // through localizeNumber above.
        return info.chapterTitle(bookNumber, chapterNumberLabel)
    }

    /**
     * Splits the chapter's verses according to the split plan looked up for each stored verse number.
     */
    private suspend fun applySegmentSplits(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapter: BibleModuleChapter
    ): BibleModuleChapter =
        BibleChapterVersificationSplitter.apply(chapter) { storageVerseNumber ->
            segmentSplitPlanFor(
                moduleAbbreviation,
                bookNumber,
                chapter.chapterNumber,
                storageVerseNumber,
            )
        }

    /**
     * Formatter of verse number labels under the current versification; null when there is no
     * current versification.
     */
    private fun verseNumberLabelFormatter(
        moduleAbbreviation: String
    ): ((BibleReferenceNative, (Int) -> String) -> String)? {
        // The versification and the show-difference flag are read once here and captured by the
        // returned lambda, so later setting changes need a new formatter. moduleVersificationId is
        // still called on every invocation.
        val versification = currentVersification() ?: return null
        val showDiff = showModuleVersificationWhereDiffers()
        return { native, localizeNumber ->
            val current = versification.toCurrent(
                native.copy(moduleAbbreviation = moduleAbbreviation),
                moduleVersificationId(moduleAbbreviation, native.bookNumber),
            )
            BibleReferenceDisplayFormatter.formatVerseNumberLabel(current, native, showDiff, localizeNumber)
        }
    }

    // The Nothing return type lets callers use this after ?: and lets the compiler treat code
    // after the call as unreachable.
    private fun throwModuleUnavailable(request: BibleBookLoadRequest): Nothing {
        throw BibleModuleNotAvailableException(request.moduleAbbreviation)
    }

    private fun throwBookNotInModule(request: BibleBookLoadRequest): Nothing {
        throw BibleBookNotInModuleException(request.moduleAbbreviation, request.reference.bookNumber)
    }

    private companion object {
        /** True when there is at least one chapter and every chapter has a loaded block. */
        fun allChaptersLoaded(loadedBlocks: Map<Int, *>, chapterNumbers: List<Int>): Boolean =
            chapterNumbers.isNotEmpty() && chapterNumbers.all { loadedBlocks.containsKey(it) }

        /**
         * The chapters to load first: the current one, the next one in outward order and, when asked,
         * the third one in outward order if it precedes the current chapter.
         */
        fun foregroundReadyChapterNumbers(
            chapterNumbers: List<Int>,
            currentChapterNumber: Int,
            includePreviousChapter: Boolean
        ): List<Int> {
            // Returning early means BibleBookChapterOrder and first() below are never reached with
            // an empty chapter list.
            if (chapterNumbers.isEmpty()) {
                return emptyList()
            }
            val outwardOrder = BibleBookChapterOrder(chapterNumbers).outwardOf(currentChapterNumber)
            val result = mutableListOf(outwardOrder.first())
            outwardOrder.getOrNull(1)?.let { result += it }
            if (includePreviousChapter) {
                // The check compares chapter numbers, not positions, so the third outward chapter
                // is dropped when it comes after the current chapter.
                outwardOrder.getOrNull(2)?.takeIf { it < currentChapterNumber }?.let { result += it }
            }
            // distinct keeps the first occurrence, so a repeated number cannot appear twice and
            // the load order is kept.
            return result.distinct()
        }
    }
}
