/*
 * Builds review items for a module's remarks. It trims the module key, fetches the remarks
 * (optionally limited to some books), derives book names from the module's book descriptors with
 * an optional resolver overlay, and loads verse text one chapter at a time. Each remark's verse is
 * split around its word number so the item carries the text before and after that word. The items
 * then pass through withRemarkOrders. Nothing is kept between calls to load.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.firstOrNull
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.markup.LocatedBibleRemark
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver

/**
 * Assembles [RemarksReviewItem]s for reviewing the remarks of a Bible module.
 *
 * Verse text comes from the module data; book abbreviations come from the module's
 * book descriptors, optionally overlaid by [BookAbbreviationResolver].
 */
class RemarksReviewLoader(
    private val markupRepository: BibleMarkupRepository,
    private val moduleDataSource: BibleModuleRepository,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * @param moduleAbbreviation the Bible module being reviewed
     * @param bookNumbers book numbers to limit the review to; non-positive numbers are ignored,
     * and an empty selection means all books
     */
    suspend fun load(
        moduleAbbreviation: String,
        bookNumbers: List<Int>,
    ): List<RemarksReviewItem> {
        val normalizedModuleAbbreviationKey = moduleAbbreviation.trim()
        if (normalizedModuleAbbreviationKey.isEmpty()) return emptyList()

        // Non-positive numbers are dropped and duplicates collapse. If nothing remains the filter
        // becomes null, so for example [0, -3] yields null, which per the KDoc means all books.
        val bookNumberFilter = bookNumbers
            .filter { it > 0 }
            .toSet()
            .takeIf { it.isNotEmpty() }

        val remarks = markupRepository.listRemarks(normalizedModuleAbbreviationKey, bookNumberFilter)
        if (remarks.isEmpty()) return emptyList()

        // Book descriptors for abbreviation + reference fallbacks.
        val bookDescriptorsByNumber = moduleDataSource
            .listBookDescriptors(normalizedModuleAbbreviationKey)
            .associateBy { it.bookNumber }
        // The abbreviation falls back from shortName to title to longName. A descriptor with a
        // blank shortName and the title "Genesis" therefore gets "Genesis".
        val bookAbbreviationsByNumber = bookDescriptorsByNumber.mapValues { (_, d) ->
            d.shortName.ifBlank { d.title.ifBlank { d.longName } }
        }
        // Without a resolver, the map derived from the descriptors is used unchanged.
        val bookAbbreviationsByNumberOverlay = bookAbbreviationResolver
            ?.overlayForModule(normalizedModuleAbbreviationKey, bookAbbreviationsByNumber)
            ?: bookAbbreviationsByNumber

        val contentFeatures = moduleDataSource.loadContentFeatures(normalizedModuleAbbreviationKey)
        // If the module reports no content features, its text is treated as space-separated.
        val spaceSeparated = contentFeatures?.spaceSeparated ?: true

        // Resolve the verse text each remark points at.
        val verseTextsByKey = loadVerseTexts(normalizedModuleAbbreviationKey, remarks)

        val items = remarks.map { located ->
            val descriptor = bookDescriptorsByNumber[located.bookNumber]
            // Verses whose chapter failed to load have no entry in the map, so the item gets empty
            // text.
            val verseText = verseTextsByKey[
                VerseKey(located.bookNumber, located.key.chapterNumber, located.key.verseNumber),
            ].orEmpty()
            val wordsAround = splitVerseTextAroundWord(
                verseText = verseText,
                wordNumber = located.key.wordNumber,
                spaceSeparated = spaceSeparated,
            )

            // A book missing from the abbreviation map shows its number as text. The title chain
            // runs longName, title, shortName, then the number, which is the reverse of the
            // abbreviation order.
            located.toReviewItemStub(
                bookShortName = bookAbbreviationsByNumberOverlay[located.bookNumber]
                    ?: located.bookNumber.toString(),
                bookTitle = descriptor?.longName?.takeIf { it.isNotBlank() }
                    ?: descriptor?.title?.takeIf { it.isNotBlank() }
                    ?: descriptor?.shortName?.takeIf { it.isNotBlank() }
                    ?: located.bookNumber.toString(),
                textBefore = wordsAround.textBefore,
                textAfter = wordsAround.textAfter,
            )
        }

        return items.withRemarkOrders()
    }

    // ─── Verse text resolution ────────────────────────────────────────────────

    private data class VerseKey(
        val bookNumber: Int,
        val chapterNumber: Int,
        val verseNumber: Int,
    )

    private suspend fun loadVerseTexts(
        moduleAbbreviation: String,
        remarks: List<LocatedBibleRemark>,
    ): Map<VerseKey, String> {
        /**
         * The set means several remarks on one verse need only one lookup.
         */
        val neededVerseKeys = remarks.map {
            VerseKey(it.bookNumber, it.key.chapterNumber, it.key.verseNumber)
        }.toSet()
        val result = mutableMapOf<VerseKey, String>()

        // Group by (book, chapter) so each chapter is resolved once; chapters that fail
        // to load are skipped.
        neededVerseKeys.groupBy { it.bookNumber to it.chapterNumber }.forEach { (bookAndChapter, verseKeys) ->
            val (bookNumber, chapterNumber) = bookAndChapter
            // Any load failure skips the whole chapter group, except CancellationException, which
            // is rethrown so coroutine cancellation still propagates. A result that lacks the
            // requested chapter number also skips the group.
            val chapter = runCatching {
                moduleDataSource.loadChaptersAround(moduleAbbreviation, bookNumber, chapterNumber)
                    .chapters.firstOrNull { it.chapterNumber == chapterNumber }
            }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return@forEach
            val verseByNumber = chapter.verses.associateBy { it.verseNumber }

            // A verse that is missing from a loaded chapter is stored as an empty string instead
            // of being left out.
            verseKeys.forEach { verseKey ->
                result[verseKey] = verseByNumber[verseKey.verseNumber]?.text.orEmpty()
            }
        }

        return result
    }
}
