/*
 * Builds display-ready content for selected verses of one book in a Bible module.
 * loadNativeVerseContents narrows and orders the requested keys, then fetches the module info,
 * content features, book descriptor and verse texts from the module repository. It groups the
 * found verses by chapter and passes each chapter to the blocks builder, together with shared
 * per-book data (footnotes index, text direction) and per-chapter subheadings and commentary
 * links. The resulting chapters are returned in ascending chapter order.
 */
package ua.fenvovan.mp.data.bible.module

import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.content.BibleTextPunctuation
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapter
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleVerse
import ua.fenvovan.mp.domain.bible.strong.BibleStrongNumberDisplayContext
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.commentary.BibleChapterCommentaryHyperlinksLoader
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.subheading.BibleChapterExternalSubheadingsLoader

/**
 * footnotesDataSource may be null, in which case no footnotes index is ever loaded.
 * usingNationalDigits is a function, so it is read again for each chapter built.
 */
@StabilityInferred(parameters = 0)
class BibleModuleTextRepositoryImpl(
    private val moduleDataSource: BibleModuleRepository,
    private val footnotesDataSource: BibleFootnotesModuleDataSource?,
    private val blocksBuilder: BibleContentBlocksBuilder,
    private val usingNationalDigits: () -> Boolean,
) : BibleModuleTextRepository {

    /**
     * Returns an empty list when no key belongs to bookNumber, when module info or the book
     * descriptor is missing, or when no verse text is found. Otherwise it returns one entry per
     * chapter that has at least one found verse.
     */
    override suspend fun loadNativeVerseContents(
        moduleAbbreviation: String,
        bookNumber: Int,
        keys: Collection<NativeVerseKey>,
        shownFeatures: BibleShownFeatures,
        wordLinkingSettings: BibleWordActionSettings,
        externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader?,
        commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader?,
        bookAbbreviationByNumber: Map<Int, String>,
        strongNumberDisplay: BibleStrongNumberDisplayContext?,
    ): List<BibleChapterContent> {
        // Drops keys from other books, removes duplicates and sorts by chapter, then verse. For
        // example, keys 3:5, 1:2, 3:1, 1:2 become 1:2, 3:1, 3:5.
        val wantedKeys =
            keys.asSequence()
                .filter { it.bookNumber == bookNumber }
                .distinct()
                .sortedWith(compareBy({ it.chapterNumber }, { it.verseNumber }))
                .toList()
        // Exits before any repository call when nothing is requested for this book.
        if (wantedKeys.isEmpty()) return emptyList()
        // Missing module info or a missing book descriptor ends the whole request. Missing content
        // features instead fall back to defaults.
        val info = moduleDataSource.loadInfo(moduleAbbreviation) ?: return emptyList()
        val contentFeatures =
            moduleDataSource.loadContentFeatures(moduleAbbreviation) ?: BibleModuleContentFeatures()
        val book = moduleDataSource.loadBookDescriptor(moduleAbbreviation, bookNumber) ?: return emptyList()
        // Only the filtered keys are requested; the returned map is looked up by the same keys
        // when verses are assembled per chapter.
        val verseTexts = moduleDataSource.loadVerseTextsByNativeKeys(moduleAbbreviation, wantedKeys)
        if (verseTexts.isEmpty()) return emptyList()

        // Loaded once for the whole book, and only when footnotes are shown and a data source
        // exists.
        val footnotesIndex =
            if (shownFeatures.showFootnotes) footnotesDataSource?.loadFootnotesIndex(moduleAbbreviation, bookNumber) else null
        // Direction is chosen per book, so every chapter in the result shares it.
        val direction = if (info.isRightToLeft(bookNumber)) TextDirection.RIGHT_TO_LEFT else TextDirection.LEFT_TO_RIGHT

        // groupBy keeps the sorted key order, so verses within each chapter stay ascending. Keys
        // with no returned text are skipped.
        return wantedKeys
            .groupBy { it.chapterNumber }
            .mapNotNull { (chapterNumber, chapterKeys) ->
                val chapterVerses =
                    chapterKeys.mapNotNull { key ->
                        verseTexts[key]?.let { text ->
                            BibleModuleVerse(key.verseNumber, text)
                        }
                    }
                // A chapter whose requested verses were all missing is left out rather than
                // returned empty.
                if (chapterVerses.isEmpty()) return@mapNotNull null
                // Splits are applied before the title and blocks are built, so both see the same
                // chapter.
                val rawChapter =
                    applySegmentSplits(moduleAbbreviation, bookNumber, BibleModuleChapter(chapterNumber, chapterVerses))
                val blocks =
                    blocksBuilder.buildChapterBlocks(
                        chapter = rawChapter,
                        bookNumber = bookNumber,
                        bookRawTitle = book.title,
                        chapterTitle =
                            formattedChapterTitle(
                                info = info,
                                moduleAbbreviation = moduleAbbreviation,
                                bookNumber = bookNumber,
                                chapter = rawChapter,
                            ),
                        textDirection = direction,
                        moduleId = moduleAbbreviation,
                        contentFeatures = contentFeatures,
                        shownFeatures = shownFeatures,
                        moduleInfo = info,
                        wordActionSettings = wordLinkingSettings,
                        footnotesIndex = footnotesIndex,
                        verseLabelFormatter = verseNumberLabelFormatter(moduleAbbreviation),
                        convertNumbersToNationalDigits = usingNationalDigits(),
                        externalSubheadings =
                            loadExternalSubheadingsForChapter(
                                rawChapter,
                                shownFeatures,
                                externalSubheadingsLoader,
                            ),
                        commentaries =
                            loadCommentaryHyperlinksForChapter(
                                rawChapter,
                                shownFeatures,
                                commentaryHyperlinksLoader,
                            ),
                        bookAbbreviationByNumber = bookAbbreviationByNumber,
                        strongNumberDisplayContext = strongNumberDisplay,
                    )
                // The double-quote flag depends on the module's overall language, while the
                // guillemet flag and bibleLanguage are taken per book.
                BibleChapterContent(
                    chapterNumber = chapterNumber,
                    blocks = blocks.blocks,
                    footnotesByMarkerKey = blocks.footnotesByMarkerKey,
                    doubleQuotesForRightQuotationMark =
                        BibleTextPunctuation.leftDoubleQuoteIsClosingForLanguage(info.language),
                    doubleGuillemetsFlipped = info.forBook(bookNumber).leftGuillemetOnTheRight,
                    bibleLanguage = info.languageForBook(bookNumber),
                )
            }.sortedBy { it.chapterNumber }
    }


    /**
     * Returns the repository result as is, including null; loadNativeVerseContents substitutes
     * defaults instead.
     */
    override suspend fun moduleContentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures? =
        moduleDataSource.loadContentFeatures(moduleAbbreviation)
}
