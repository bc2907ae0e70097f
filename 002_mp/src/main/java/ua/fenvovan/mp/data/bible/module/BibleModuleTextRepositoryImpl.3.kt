/*
 * Turns a Bible module's stored chapters into display-ready chapter contents. The module
 * repository supplies the module info, content features, book descriptor and chapters. Each
 * chapter is passed through segment splitting and then the blocks builder, which gets per-chapter
 * title, subheadings and commentary links plus settings shared by all chapters. Each built result
 * is wrapped with punctuation and locale values for the book's language.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.content.BibleTextPunctuation
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.strong.BibleStrongNumberDisplayContext
import ua.fenvovan.mp.domain.commentary.BibleChapterCommentaryHyperlinksLoader
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.subheading.BibleChapterExternalSubheadingsLoader

/**
 * When footnotesDataSource is null, footnotes are never loaded, even if shown features ask for
 * them. usingNationalDigits is a function and is re-read for each chapter that is built.
 */
class BibleModuleTextRepositoryImpl(
        private val moduleDataSource: BibleModuleRepository,
        private val footnotesDataSource: BibleFootnotesModuleDataSource?,
        private val blocksBuilder: BibleContentBlocksBuilder,
        private val usingNationalDigits: () -> Boolean
) : BibleModuleTextRepository {

    /**
     * Loads the contents of the given chapters of one book, loading the module info, book descriptor and
     * footnotes index once for all of them. Non-positive chapter numbers are ignored. Only the chapters
     * that exist are returned, sorted by chapter number.
     */
    override suspend fun loadChapterContents(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: Collection<Int>,
        shownFeatures: BibleShownFeatures,
        wordLinkingSettings: BibleWordActionSettings,
        externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader?,
        commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader?,
        bookAbbreviationByNumber: Map<Int, String>,
        strongNumberDisplay: BibleStrongNumberDisplayContext?,
    ): List<BibleChapterContent> {
        // Filtering happens before de-duplication and sorting, so [3, 0, 1, 3, -2] becomes [1, 3].
        val distinctChapters = chapterNumbers.filter { it > 0 }.toSet().sorted()
        // Returns before any repository call is made.
        if (distinctChapters.isEmpty()) return emptyList()

        // Missing module info aborts the whole load, while missing content features fall back to a
        // default BibleModuleContentFeatures instance.
        val moduleInfo = moduleDataSource.loadInfo(moduleAbbreviation) ?: return emptyList()
        val features = moduleDataSource.loadContentFeatures(moduleAbbreviation)
                ?: BibleModuleContentFeatures()
        // The descriptor is required because its title is given to every chapter's blocks.
        val bookDescriptor = moduleDataSource.loadBookDescriptor(moduleAbbreviation, bookNumber) ?: return emptyList()
        val chapters = moduleDataSource.loadChapters(moduleAbbreviation, bookNumber, distinctChapters)
        if (chapters.isEmpty()) return emptyList()

        // Null is passed to the builder when footnotes are hidden or no footnotes data source
        // exists.
        val footnoteIdToContent: BibleBookFootnotesIndex? =
            if (shownFeatures.showFootnotes) {
                footnotesDataSource?.loadFootnotesIndex(moduleAbbreviation, bookNumber)
            } else null
        // Direction depends on the book, not the chapter, so one value serves every chapter in the
        // list.
        val textDirection = if (moduleInfo.isRightToLeft(bookNumber)) TextDirection.RIGHT_TO_LEFT else TextDirection.LEFT_TO_RIGHT

        // The map keeps the repository's order, and the trailing sortedBy puts chapters in
        // ascending order whatever order loadChapters returns.
        return chapters.map { loadedChapter ->
            val chapter = applySegmentSplits(moduleAbbreviation, bookNumber, loadedChapter)
            val result = blocksBuilder.buildChapterBlocks(
                chapter = chapter,
                bookNumber = bookNumber,
                bookTitle = bookDescriptor.title,
                chapterTitle = formattedChapterTitle(moduleInfo, moduleAbbreviation, bookNumber, chapter),
                textDirection = textDirection,
                moduleAbbreviation = moduleAbbreviation,
                moduleFeatures = features,
                shownFeatures = shownFeatures,
                moduleInfo = moduleInfo,
                wordActionSettings = wordLinkingSettings,
                footnoteIdToContent = footnoteIdToContent,
                formatVerseNumberLabel = verseNumberLabelFormatter(moduleAbbreviation),
                useNationalVerseNumbers = usingNationalDigits(),
                subheadings = loadExternalSubheadingsForChapter(chapter, shownFeatures, externalSubheadingsLoader),
                commentariesInBibleTextChapter = loadCommentaryHyperlinksForChapter(chapter, shownFeatures, commentaryHyperlinksLoader),
                bookAbbreviations = bookAbbreviationByNumber,
                strongNumberDisplay = strongNumberDisplay,
            )
            // chapterNumber comes from the chapter as loaded, before segment splits. The
            // double-quote rule uses the module-wide language, while the guillemet flag and locale
            // use the per-book values.
            BibleChapterContent(
                chapterNumber = loadedChapter.chapterNumber,
                blocks = result.blocks,
                footnotesByMarkerKey = result.footnotesByMarkerKey,
                leftDoubleQuoteIsClosing = BibleTextPunctuation.leftDoubleQuoteIsClosingForLanguage(moduleInfo.language),
                leftGuillemetOnTheRight = moduleInfo.forBook(bookNumber).leftGuillemetOnTheRight,
                locale = moduleInfo.languageForBook(bookNumber),
            )
        }.sortedBy { it.chapterNumber }
    }

}
