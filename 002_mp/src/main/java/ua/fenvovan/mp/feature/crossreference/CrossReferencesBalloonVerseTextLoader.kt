/*
 * Loads the Bible text that cross-references point at and renders it as small HTML snippets, keyed
 * by each item's position in the input list. Each item's target range is mapped verse by verse
 * from the reference's source module into the displayed module's versification. This yields a
 * display number and a storage key per verse. All keys are then fetched in one batch, split where
 * the module divides a stored verse into segments, stripped of markers and HTML-escaped. Module
 * preparation is requested before any alignment or split-plan lookup.
 */
package ua.fenvovan.mp.feature.crossreference

import kotlin.math.max
import kotlin.math.min
import ua.fenvovan.mp.domain.bible.content.BibleVerseSpecialMarkers
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.BibleChapterVersificationSplitter
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator

class CrossReferencesBalloonVerseTextLoader(
    private val moduleDataSource: BibleModuleRepository,
    private val versificationCoordinator: VersificationCoordinator,
) {

    /**
     * Only indices whose verses yield non-blank text appear in the result; items with nothing to
     * show are left out rather than mapped to empty strings.
     */
    suspend fun loadReferencedVerseHtmlByItemIndex(
        bibleModuleAbbreviation: String,
        items: List<CrossReferenceInBibleTextItem>,
    ): Map<Int, String> {
        // Empty input or a blank abbreviation returns an empty map without touching the
        // coordinator or data source.
        if (items.isEmpty() || bibleModuleAbbreviation.isBlank()) return emptyMap()

        versificationCoordinator.ensureModulesPrepared(listOf(bibleModuleAbbreviation))

        val keysByItem = items.map { item ->
            nativeKeysForCrTarget(
                bibleModuleAbbreviation = bibleModuleAbbreviation,
                crModuleAbbreviation = item.crossReference.sourceModuleAbbreviation,
                crTarget = item.crossReference.to.start,
                crVerseNumberEnd = item.crossReference.to.verseNumberEnd,
            )
        }
        // A linked set drops keys repeated across overlapping items while keeping first-seen
        // order.
        val allKeys = keysByItem.flatMapTo(linkedSetOf()) { pairs -> pairs.map { it.second } }
        if (allKeys.isEmpty()) return emptyMap()

        // Keys are mapped with forStorageLookup and deduplicated, so a storage key shared by
        // several verse keys is requested only once.
        val storageKeys = allKeys.map { it.forStorageLookup() }.distinct()
        val rawTexts = moduleDataSource
            .loadVerseTextsByNativeKeys(bibleModuleAbbreviation, storageKeys)
            .toMutableMap()
        // The splitter gets the mutable map so it can add texts under the segment-aware keys used
        // in the lookup below; its loadTexts callback fetches further verses it asks for.
        BibleChapterVersificationSplitter.applySplitPlansToVerseTexts(
            texts = rawTexts,
            keys = allKeys,
            planFor = { bookNumber, chapterNumber, storageVerse ->
                versificationCoordinator.segmentSplitPlanForModule(
                    moduleAbbreviation = bibleModuleAbbreviation,
                    bookNumber = bookNumber,
                    chapterNumber = chapterNumber,
                    verseNumber = storageVerse,
                )
            },
            loadTexts = { needed ->
                moduleDataSource.loadVerseTextsByNativeKeys(bibleModuleAbbreviation, needed)
            },
        )
        val plainByKey = rawTexts.mapValues { (_, raw) -> stripMarkers(raw) }

        return buildMap {
            // Example: an item covering verses 3 to 5 where only 3 and 5 have text yields two
            // numbered lines joined by a break, stored under that item's index.
            keysByItem.forEachIndexed { index, refs ->
                val present = refs.mapNotNull { (verseNumber, key) ->
                    plainByKey[key]?.takeIf { it.isNotBlank() }?.let { verseNumber to it }
                }
                if (present.isNotEmpty()) {
                    put(index, formatVersesHtml(present))
                }
            }
        }
    }

    private suspend fun nativeKeysForCrTarget(
        bibleModuleAbbreviation: String,
        crModuleAbbreviation: String,
        crTarget: BibleReferenceNative,
        crVerseNumberEnd: Int,
    ): List<Pair<Int, NativeVerseKey>> {
        // A non-positive end means a single verse, and reversed bounds are normalized: start 7
        // with end 5 gives 5..7, and start 7 with end 0 gives 7..7.
        val from = min(crTarget.verseNumber, crVerseNumberEnd.takeIf { it > 0 } ?: crTarget.verseNumber)
        val to = max(crTarget.verseNumber, crVerseNumberEnd.takeIf { it > 0 } ?: crTarget.verseNumber)
        return (from..to).map { crVerse ->
            val bibleNative = versificationCoordinator.alignNativeToModule(
                sourceModuleAbbreviation = crModuleAbbreviation,
                targetModuleAbbreviation = bibleModuleAbbreviation,
                reference = crTarget.copy(verseNumber = crVerse),
            )
            // A split plan is only looked up when the aligned reference lands on a segment;
            // otherwise partCount falls back to 1.
            val splitPlan = bibleNative.segmentNumber?.let {
                versificationCoordinator.segmentSplitPlanForModule(
                    moduleAbbreviation = bibleModuleAbbreviation,
                    bookNumber = bibleNative.bookNumber,
                    chapterNumber = bibleNative.chapterNumber,
                    verseNumber = bibleNative.verseNumber,
                )
            }
            val displayVerse = BibleChapterVersificationSplitter.moduleDisplayVerseNumber(
                storageVerse = bibleNative.verseNumber,
                segmentNumber = bibleNative.segmentNumber,
                partCount = splitPlan?.parts?.size ?: 1,
            )
            // The first value is the number shown to the reader, and the second is the key used to
            // find the text.
            displayVerse to NativeVerseKey(
                bookNumber = bibleNative.bookNumber,
                chapterNumber = bibleNative.chapterNumber,
                verseNumber = bibleNative.verseNumber,
                segmentNumber = bibleNative.segmentNumber,
            )
        }
    }

    private fun formatVersesHtml(verses: List<Pair<Int, String>>): String =
        VerseHtml.format(verses)

    /**
     * The text is trimmed and every optional marker kind is dropped, so only plain text reaches
     * the HTML.
     */
    private fun stripMarkers(raw: String): String =
        BibleVerseSpecialMarkers.removeSpecialMarkers(
            verseText = raw.trim(),
            isKeepingStrongNumbers = false,
            isKeepingMorphology = false,
            isForcingSpaceAfterStrongNumber = false,
            isKeepingWordsOfJesus = false,
            isKeepingInsertedWords = false,
        )

    object VerseHtml {

        fun format(verses: List<Pair<Int, String>>): String {
            // A single verse is returned without a verse-number prefix.
            if (verses.size == 1) return escapeHtml(verses.single().second)
            return verses.joinToString("<br/>") { (verseNumber, text) ->
                "<small><b>$verseNumber</b></small>&nbsp;${escapeHtml(text)}"
            }
        }

        // The five HTML-significant characters are escaped so verse text shows literally instead
        // of being parsed as markup; for example, "a<b" becomes "a&lt;b".
        private fun escapeHtml(text: String): String = buildString(text.length) {
            text.forEach { ch ->
                when (ch) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    '\'' -> append("&#39;")
                    else -> append(ch)
                }
            }
        }
    }
}
