/*
 * Turns one parsed module chapter into display blocks of shaped words for the Bible reader.
 * buildChapterBlocks parses every verse with BibleVerseTagParser and adds a book-name block and a
 * chapter-title block where they apply. It then picks one of three layouts: paragraph-marked,
 * continuous text or one block per verse line. Each layout feeds verse lines through
 * buildVerseWords, which turns parsed words into styled words and handles Strong numbers,
 * morphology, interlinear rows and footnote markers. While a build runs, the Strong-number display
 * context and the quote-direction flag live in two instance fields. After layout, footnote text is
 * filled into markers and book acronyms and commentary hyperlinks are applied.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.content.BibleTextPunctuation
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.content.defaultActivationKindsFor
import ua.fenvovan.mp.domain.bible.content.endsWithParagraphBreakMarker
import ua.fenvovan.mp.domain.bible.content.storedWordActivationKindsFor
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapter
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.strong.BibleStrongNumberDisplayContext
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.commentary.CommentariesInBibleTextChapter
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.InterlinearRowsSettings
import ua.fenvovan.mp.domain.subheading.BibleExternalSubheading

/**
 * Builds chapter blocks from parsed verses, with the parser and typography supplied through the
 * constructor. During buildChapterBlocks it keeps mutable per-call state in
 * activeStrongNumberDisplay and leftDoubleQuoteIsClosing, so one instance holds the settings of
 * only one build at a time.
 */
class BibleContentBlocksBuilder(
    private val parser: BibleVerseTagParser = BibleVerseTagParser(),
    private val typography: BibleContentTypography = BibleContentTypography()
) {
    /**
     * Returns the chapter's blocks plus a map from footnote-marker key to resolved note text.
     * Steps run in a fixed order: parse verses, add heading blocks, lay out the verses, resolve
     * footnotes, then apply book acronyms and commentary links. The per-call fields are set before
     * the try block and restored in the finally block, so an outer build's values come back even
     * when this call throws.
     */
    fun buildChapterBlocks(
        moduleChapter: BibleModuleChapter,
        bookNumber: Int,
        bookTitle: String,
        chapterTitle: String?,
        direction: TextDirection,
        moduleAbbreviation: String,
        contentFeatures: BibleModuleContentFeatures,
        shownFeatures: BibleShownFeatures,
        info: BibleModuleInfo,
        wordLinkingSettings: BibleWordActionSettings = BibleWordActionSettings.DEFAULT,
        footnotesIndex: BibleBookFootnotesIndex? = null,
        formatVerseNumberLabel: ((BibleReferenceNative, (Int) -> String) -> String)? = null,
        externalSubheadingsByVerse: Map<Int, List<BibleExternalSubheading>> = emptyMap(),
        commentaryHyperlinks: CommentariesInBibleTextChapter = CommentariesInBibleTextChapter.EMPTY,
        bookAbbreviationByNumber: Map<Int, String> = emptyMap(),
        useNightMode: Boolean = false,
        applyModuleTextStyle: Boolean = true,
        strongNumberDisplay: BibleStrongNumberDisplayContext? = null,
        useNationalDigits: Boolean = false
    ): BibleChapterBuildResult {
        // Saves the outer values of the two instance fields so the finally block can put them back
        // once this build ends.
        val previousStrongNumberDisplay = activeStrongNumberDisplay
        val previousLeftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing
        activeStrongNumberDisplay = strongNumberDisplay
        // Sets the quote flag for this module's language; bibleTextLeadingInsetAfterStrong reads
        // it to decide whether a word is punctuation that follows a Strong number without a gap.
        leftDoubleQuoteIsClosing = BibleTextPunctuation.leftDoubleQuoteIsClosingForLanguage(info.language)
        try {
            val chapterNumber = moduleChapter.chapterNumber
            // One accumulator serves the whole chapter. buildVerseWords feeds it note text and
            // marker keys, and the footnote pass below reads footnotesByMarkerKey from it.
            val footnoteAccumulator = FootnoteTextAccumulator(contentFeatures.spaceSeparated)
            // Carries the paragraph-break state from one verse to the next. The first verse always
            // parses with startsParagraph false.
            var paragraphStart = false
            val localizeVerseNumber = { verseNumber: Int ->
                info.localizeNumber(bookNumber, verseNumber, useNationalDigits)
            }
            val strongPrefix = info.strongNumbersPrefixForBook(bookNumber)
            // Verses are mapped in order, and that order matters: each verse's startsParagraph
            // flag comes from the previous verse's text, updated after parsing.
            val parsedVerses = moduleChapter.verses.map { verse ->
                val reference = BibleReferenceNative(
                    bookNumber = bookNumber,
                    chapterNumber = chapterNumber,
                    verseNumber = verse.verseNumber,
                    moduleAbbreviation = moduleAbbreviation
                )
                // A caller-supplied formatter gets the reference and the localizer and may build a
                // custom label. Without one, the verse number is just localized, for example 3
                // with national digits on.
                val verseNumberText = formatVerseNumberLabel?.invoke(reference, localizeVerseNumber)
                    ?: localizeVerseNumber(verse.verseNumber)
                val verseLines = parser.parse(
                    verse.text,
                    BibleVerseParsingContext(
                        moduleAbbreviation = moduleAbbreviation,
                        reference = reference,
                        verseNumberText = verseNumberText,
                        direction = direction,
                        strongNumbersPrefix = strongPrefix,
                        startsParagraph = paragraphStart,
                        spaceSeparated = contentFeatures.spaceSeparated
                    )
                )
                // A verse whose raw text ends with a paragraph-break marker makes the next verse
                // start a paragraph. For example, if verse 4 ends with the marker, verse 5 is
                // parsed with startsParagraph true.
                paragraphStart = verse.text.endsWithParagraphBreakMarker()
                ParsedVerse(
                    reference = reference,
                    direction = direction,
                    lines = verseLines,
                    storageVerseNumber = verse.storageVerseNumber
                )
            }
            val blocks = mutableListOf<BibleContentBlock>()
            // The book name is shown only at the top of chapter 1, and only when a non-blank title
            // is given. It is always tagged as chapter 1, verse 1, word 1.
            if (chapterNumber == 1 && bookTitle.isNotBlank()) {
                blocks += blockOf(
                    kind = BibleContentWordKind.BOOK_NAME,
                    chapterNumber = 1,
                    verseNumber = 1,
                    direction = direction,
                    shownFeatures = shownFeatures,
                    words = listOf(
                        shapedWord(
                            chapterNumber = 1,
                            verseNumber = 1,
                            wordNumber = 1,
                            kind = BibleContentWordKind.BOOK_NAME,
                            text = bookTitle,
                            direction = direction,
                            shownFeatures = shownFeatures
                        )
                    )
                )
            }
            // The chapter title is split on runs of whitespace and blank pieces are dropped. Words
            // are numbered from 1 and tagged with the first parsed verse's number, or 1 when the
            // chapter has no verses. A title of only spaces gives no words, so blockOf puts in a
            // single empty word.
            if (shownFeatures.showChaptersNumbering && chapterTitle != null) {
                val firstVerse = parsedVerses.firstOrNull()
                val verseNumber = firstVerse?.reference?.verseNumber ?: 1
                val words = chapterTitle
                    .split(Regex("\\s+"))
                    .filter { it.isNotBlank() }
                    .mapIndexed { index, word ->
                        shapedWord(
                            chapterNumber = chapterNumber,
                            verseNumber = verseNumber,
                            wordNumber = index + 1,
                            kind = BibleContentWordKind.CHAPTER_TITLE,
                            text = word.withShownFeaturesTextProcessing(shownFeatures),
                            direction = direction,
                            shownFeatures = shownFeatures
                        )
                    }
                blocks += blockOf(
                    kind = BibleContentWordKind.CHAPTER_TITLE,
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumber,
                    direction = direction,
                    shownFeatures = shownFeatures,
                    words = words
                )
            }
            // Exactly one layout runs. Paragraph layout needs the module to have paragraph
            // markers, the paragraphs setting on and continuous text off. If that fails and
            // continuous text is on, continuous layout runs. Otherwise each verse line gets its
            // own block.
            if (shouldUseParagraphLayout(contentFeatures, shownFeatures)) {
                addParagraphMarkedVerses(
                    blocks = blocks,
                    verses = parsedVerses,
                    shownFeatures = shownFeatures,
                    footnoteAccumulator = footnoteAccumulator,
                    paragraphStartOnSubheadings = true,
                    externalSubheadingsByVerse = externalSubheadingsByVerse,
                    bookAbbreviationByNumber = bookAbbreviationByNumber,
                    useNightMode = useNightMode,
                    applyModuleTextStyle = applyModuleTextStyle,
                    wordLinkingSettings = wordLinkingSettings
                )
            } else if (shownFeatures.showContinuousText) {
                addContinuousTextVerses(
                    blocks = blocks,
                    verses = parsedVerses,
                    shownFeatures = shownFeatures,
                    footnoteAccumulator = footnoteAccumulator,
                    externalSubheadingsByVerse = externalSubheadingsByVerse,
                    bookAbbreviationByNumber = bookAbbreviationByNumber,
                    useNightMode = useNightMode,
                    applyModuleTextStyle = applyModuleTextStyle,
                    wordLinkingSettings = wordLinkingSettings
                )
            } else {
                addVerseBlocks(
                    blocks = blocks,
                    verses = parsedVerses,
                    shownFeatures = shownFeatures,
                    footnoteAccumulator = footnoteAccumulator,
                    externalSubheadingsByVerse = externalSubheadingsByVerse,
                    bookAbbreviationByNumber = bookAbbreviationByNumber,
                    useNightMode = useNightMode,
                    applyModuleTextStyle = applyModuleTextStyle,
                    wordLinkingSettings = wordLinkingSettings
                )
            }

            // Fills in each footnote marker's text after layout, since by then the accumulator has
            // seen every verse. All other words pass through unchanged.
            val blocksWithInlineFootnotes = blocks.map { block ->
                block.copy(
                    words = block.words.map { word ->
                        if (word.kind != BibleContentWordKind.FOOTNOTE_MARKER) {
                            word
                        } else {
                            // Note text gathered from the verse's own NOTE words under this
                            // marker's key; empty when nothing was gathered.
                            val noteText = footnoteAccumulator.footnotesByMarkerKey[word.key].orEmpty()
                            // The book-level footnotes index, when present, is looked up by
                            // chapter, the marker's lookup verse number and the marker text.
                            val fromIndex = footnotesIndex?.textFor(
                                chapterNumber = word.chapterNumber,
                                verseNumber = word.footnoteLookupVerseNumber,
                                markerText = word.text
                            ).orEmpty()
                            // Non-blank index text wins over accumulated text. If both are empty,
                            // markerContent becomes null rather than an empty string.
                            val resolved = if (fromIndex.isBlank()) noteText else fromIndex
                            word.copy(markerContent = resolved.takeIf { it.isNotEmpty() })
                        }
                    }
                )
            }
            val blocksWithResolvedBookAcronyms =
                applyBookAbbreviationsToSubheadingHyperlinks(blocksWithInlineFootnotes, bookAbbreviationByNumber)
            val blocksWithCommentaryLinks = injectCommentaryHyperlinksIntoBlocks(
                blocks = blocksWithResolvedBookAcronyms,
                chapterNumber = chapterNumber,
                chapterCommentaries = commentaryHyperlinks,
                shownFeatures = shownFeatures,
                commentaryStyle = typography.styleForKind(
                    BibleContentWordKind.COMMENTARY_HYPERLINK,
                    shownFeatures
                )
            )
            // Markers are gathered from the blocks as they were before commentary links were
            // added, and only those with non-empty content are kept. If two markers share a key,
            // associate keeps the later one's text.
            val allFootnoteMarkers = blocksWithResolvedBookAcronyms
                .flatMap { it.words }
                .filter { it.kind == BibleContentWordKind.FOOTNOTE_MARKER && !it.markerContent.isNullOrEmpty() }
            val markerNotes = allFootnoteMarkers.associate { word ->
                word.key to (word.markerContent ?: "")
            }
            return BibleChapterBuildResult(
                blocks = blocksWithCommentaryLinks,
                footnotesByMarkerKey = markerNotes
            )
        } finally {
            activeStrongNumberDisplay = previousStrongNumberDisplay
            leftDoubleQuoteIsClosing = previousLeftDoubleQuoteIsClosing
        }
    }

    /**
     * Holds constants and pure helpers that do not depend on the per-call instance fields.
     */
    private companion object {
        /**
         * Kinds of Bible text that receive one leading em inset when they directly follow a
         * displayed Strong number or morphology word; see bibleTextLeadingInsetAfterStrong.
         */
        val bibleTextKindsReceivingStrongTrailingSpace: Set<BibleContentWordKind> = setOf(
            BibleContentWordKind.VERSE_TEXT,
            BibleContentWordKind.INSERTED_WORD,
            BibleContentWordKind.INSERTED_WORDS_OF_JESUS,
            BibleContentWordKind.WORDS_OF_JESUS,
            BibleContentWordKind.EMPHASIS,
            BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS
        )

        /**
         * Paragraph layout needs all three conditions. For example, paragraph markers present,
         * paragraphs shown and continuous text on gives false, and buildChapterBlocks falls back
         * to continuous layout.
         */
        fun shouldUseParagraphLayout(
            contentFeatures: BibleModuleContentFeatures,
            shownFeatures: BibleShownFeatures
        ): Boolean = contentFeatures.paragraphMarkers &&
            shownFeatures.showParagraphs &&
            !shownFeatures.showContinuousText
    }

    /**
     * Strong-number display context for the build in progress; null outside a build or when the
     * caller gave none. It is read by displayTextForParsedWord, interlinearRowWords and
     * buildVerseWords.
     */
    private var activeStrongNumberDisplay: BibleStrongNumberDisplayContext? = null
    /**
     * Quote-direction flag for the build in progress; false outside a build.
     */
    private var leftDoubleQuoteIsClosing: Boolean = false

    /**
     * Per-verse layout: each verse gets its external subheadings first, then its lines become
     * blocks. Lines may merge within a verse but never across verses, because the pending line is
     * flushed at the end of each verse.
     */
    private fun addVerseBlocks(
        blocks: MutableList<BibleContentBlock>,
        verses: List<ParsedVerse>,
        shownFeatures: BibleShownFeatures,
        footnoteAccumulator: FootnoteTextAccumulator,
        externalSubheadingsByVerse: Map<Int, List<BibleExternalSubheading>>,
        bookAbbreviationByNumber: Map<Int, String>,
        useNightMode: Boolean,
        applyModuleTextStyle: Boolean,
        wordLinkingSettings: BibleWordActionSettings
    ) {
        // External subheadings here never start a paragraph, and nothing needs flushing before
        // them, since pending lines are local to each verse.
        verses.forEach { verse ->
            addExternalSubheadingsForVerse(
                blocks = blocks,
                verse = verse,
                shownFeatures = shownFeatures,
                externalSubheadingsByVerse = externalSubheadingsByVerse,
                bookAbbreviationByNumber = bookAbbreviationByNumber,
                useNightMode = useNightMode,
                applyModuleTextStyle = applyModuleTextStyle,
                paragraphStart = false
            )
            // Holds the text line being built up for this verse; it turns into a block only when
            // flushed.
            var pendingTextLine: ParsedVerseLine? = null
            verse.lines.forEach { line ->
                val previousLine = pendingTextLine
                // An embedded subheading closes the pending line first, so verse text before it
                // stays above it. It is dropped if subheadings are hidden, but it still breaks the
                // merging.
                when (line.kind) {
                    ParsedVerseLineKind.EMBEDDED_SUBHEADING -> {
                        flushPendingLine(
                            pendingTextLine,
                            verse,
                            shownFeatures,
                            footnoteAccumulator,
                            wordLinkingSettings,
                            blocks
                        )
                        pendingTextLine = null
                        if (shownFeatures.showSubheadings) {
                            addEmbeddedSubheadingBlock(blocks, verse, line, shownFeatures)
                        }
                    }
                    else -> {
                        // Without paragraph display, lines of a verse merge unless a hard line break separates them.
                        if (!shownFeatures.showParagraphs && previousLine != null && !line.isHardLineBreakContinuation) {
                            // The merged line keeps the earlier line's kind, verseNumberText and
                            // direction, with the words joined in order. A line after a hard line
                            // break still starts a new block.
                            pendingTextLine = previousLine.copy(words = previousLine.words + line.words)
                        } else if (
                            line.kind == ParsedVerseLineKind.PARAGRAPH_TEXT &&
                            previousLine != null &&
                            previousLine.kind != ParsedVerseLineKind.INDENTED_TEXT
                        ) {
                            // With paragraphs shown, a PARAGRAPH_TEXT line joins the pending line
                            // unless that line is indented. An indented line stays a block of its
                            // own.
                            pendingTextLine = previousLine.copy(words = previousLine.words + line.words)
                        } else {
                            // Otherwise the pending line becomes a block and this line takes its
                            // place as pending.
                            flushPendingLine(
                                pendingTextLine,
                                verse,
                                shownFeatures,
                                footnoteAccumulator,
                                wordLinkingSettings,
                                blocks
                            )
                            pendingTextLine = line
                        }
                    }
                }
            }
            // Flushes what is left of the verse so the next verse starts a fresh block.
            flushPendingLine(
                pendingTextLine,
                verse,
                shownFeatures,
                footnoteAccumulator,
                wordLinkingSettings,
                blocks
            )
        }
    }

    /**
     * Continuous layout: text from consecutive verses goes into one VerseBlockBuilder. It starts a
     * new block only at subheadings, at indented lines when paragraphs are shown, at hard line
     * breaks, and at the first text line after an external subheading.
     */
    private fun addContinuousTextVerses(
        blocks: MutableList<BibleContentBlock>,
        verses: List<ParsedVerse>,
        shownFeatures: BibleShownFeatures,
        footnoteAccumulator: FootnoteTextAccumulator,
        externalSubheadingsByVerse: Map<Int, List<BibleExternalSubheading>>,
        bookAbbreviationByNumber: Map<Int, String>,
        useNightMode: Boolean,
        applyModuleTextStyle: Boolean,
        wordLinkingSettings: BibleWordActionSettings
    ) {
        // The open paragraph is shared across verses; null means the next text line creates a new
        // builder.
        var paragraph: VerseBlockBuilder? = null

        fun flushParagraph() {
            // An empty builder builds to null, so flushing never adds an empty block.
            paragraph?.build()?.let { blocks += it }
            paragraph = null
        }
        // The trailing lambda is flushBefore. It runs only when this verse really has visible
        // external subheadings, so the open paragraph ends above them.
        verses.forEach { verse ->
            var afterExternalSubheading = addExternalSubheadingsForVerse(
                blocks = blocks,
                verse = verse,
                shownFeatures = shownFeatures,
                externalSubheadingsByVerse = externalSubheadingsByVerse,
                bookAbbreviationByNumber = bookAbbreviationByNumber,
                useNightMode = useNightMode,
                applyModuleTextStyle = applyModuleTextStyle,
                paragraphStart = false
            ) { flushParagraph() }
            verse.lines.forEach { line ->
                when {
                    line.kind == ParsedVerseLineKind.EMBEDDED_SUBHEADING -> {
                        flushParagraph()
                        afterExternalSubheading = false
                        if (shownFeatures.showSubheadings) {
                            addEmbeddedSubheadingBlock(blocks, verse, line, shownFeatures)
                        }
                    }
                    // With paragraphs shown, an indented line gets its own indented block between
                    // paragraph blocks. With paragraphs hidden it falls through and joins the
                    // running paragraph.
                    line.kind == ParsedVerseLineKind.INDENTED_TEXT && shownFeatures.showParagraphs -> {
                        flushParagraph()
                        afterExternalSubheading = false
                        verseBlock(verse, line, shownFeatures, footnoteAccumulator, wordLinkingSettings)?.let {
                            blocks += it
                        }
                    }
                    else -> {
                        val hardLineBreak = line.isHardLineBreakContinuation
                        // The first text line after an external subheading, or any hard-line-break
                        // line, closes the open paragraph so a new block begins here.
                        if (afterExternalSubheading || hardLineBreak) {
                            flushParagraph()
                            afterExternalSubheading = false
                        }
                        if (paragraph == null) {
                            // forceNewLine is taken only when a builder is created, so it reflects
                            // whether the line that opened this block followed a hard line break.
                            paragraph = VerseBlockBuilder(
                                shownFeatures = shownFeatures,
                                footnoteAccumulator = footnoteAccumulator,
                                wordLinkingSettings = wordLinkingSettings,
                                forceNewLine = hardLineBreak
                            )
                        }
                        paragraph?.addWords(verse, line)
                    }
                }
            }
        }
        flushParagraph()
    }

    /**
     * Paragraph-marked layout: PARAGRAPH_TEXT lines open a new paragraph block, and TEXT lines
     * join the open one. Indented lines and embedded subheadings become separate blocks. The only
     * caller passes paragraphStartOnSubheadings as true, so subheading blocks are marked as
     * paragraph starts.
     */
    private fun addParagraphMarkedVerses(
        blocks: MutableList<BibleContentBlock>,
        verses: List<ParsedVerse>,
        shownFeatures: BibleShownFeatures,
        footnoteAccumulator: FootnoteTextAccumulator,
        paragraphStartOnSubheadings: Boolean,
        externalSubheadingsByVerse: Map<Int, List<BibleExternalSubheading>>,
        bookAbbreviationByNumber: Map<Int, String>,
        useNightMode: Boolean,
        applyModuleTextStyle: Boolean,
        wordLinkingSettings: BibleWordActionSettings
    ) {
        var paragraph: VerseBlockBuilder? = null

        fun flushParagraph() {
            paragraph?.build()?.let { blocks += it }
            paragraph = null
        }
        // True only after an external subheading (when paragraphStartOnSubheadings is on) and
        // until the next line is handled. Every other line kind clears it, so only text right
        // after an external subheading uses it.
        var lastBlockWasSubheading = false
        verses.forEach { verse ->
            val hasExternalSubheading = addExternalSubheadingsForVerse(
                blocks = blocks,
                verse = verse,
                shownFeatures = shownFeatures,
                externalSubheadingsByVerse = externalSubheadingsByVerse,
                bookAbbreviationByNumber = bookAbbreviationByNumber,
                useNightMode = useNightMode,
                applyModuleTextStyle = applyModuleTextStyle,
                paragraphStart = paragraphStartOnSubheadings
            ) { flushParagraph() }
            if (hasExternalSubheading && paragraphStartOnSubheadings) {
                lastBlockWasSubheading = true
            }
            verse.lines.forEach { line ->
                when (line.kind) {
                    // Each paragraph marker closes the open block and begins one flagged
                    // paragraphStart; the marker line's own words open it.
                    ParsedVerseLineKind.PARAGRAPH_TEXT -> {
                        flushParagraph()
                        lastBlockWasSubheading = false
                        paragraph = VerseBlockBuilder(
                            shownFeatures = shownFeatures,
                            footnoteAccumulator = footnoteAccumulator,
                            wordLinkingSettings = wordLinkingSettings,
                            paragraphStart = true
                        )
                        paragraph?.addWords(verse, line)
                    }
                    ParsedVerseLineKind.EMBEDDED_SUBHEADING -> {
                        flushParagraph()
                        lastBlockWasSubheading = false
                        if (shownFeatures.showSubheadings) {
                            addEmbeddedSubheadingBlock(
                                blocks,
                                verse,
                                line,
                                shownFeatures,
                                paragraphStart = paragraphStartOnSubheadings
                            )
                        }
                    }
                    ParsedVerseLineKind.INDENTED_TEXT -> {
                        flushParagraph()
                        lastBlockWasSubheading = false
                        verseBlock(verse, line, shownFeatures, footnoteAccumulator, wordLinkingSettings)?.let {
                            blocks += it
                        }
                    }
                    ParsedVerseLineKind.TEXT -> {
                        // A hard line break closes the open block, so this line begins a new one.
                        if (line.isHardLineBreakContinuation) {
                            flushParagraph()
                        }
                        // Text right after an external subheading opens a block flagged
                        // paragraphStart. Text with no open block otherwise, such as at the start
                        // of the chapter, opens one with paragraphStart false.
                        val paragraphStart = lastBlockWasSubheading
                        if (paragraphStart) {
                            flushParagraph()
                            lastBlockWasSubheading = false
                        }
                        if (paragraph == null) {
                            paragraph = VerseBlockBuilder(
                                shownFeatures = shownFeatures,
                                footnoteAccumulator = footnoteAccumulator,
                                wordLinkingSettings = wordLinkingSettings,
                                paragraphStart = paragraphStart
                            )
                            lastBlockWasSubheading = false
                        }
                        paragraph?.addWords(verse, line)
                    }
                }
            }
        }
        flushParagraph()
    }

    /**
     * Adds one block per external subheading keyed by this verse's number and returns whether any
     * were added. It returns false without touching blocks when subheadings are hidden or the
     * verse has none.
     */
    private fun addExternalSubheadingsForVerse(
        blocks: MutableList<BibleContentBlock>,
        verse: ParsedVerse,
        shownFeatures: BibleShownFeatures,
        externalSubheadingsByVerse: Map<Int, List<BibleExternalSubheading>>,
        bookAbbreviationByNumber: Map<Int, String>,
        useNightMode: Boolean,
        applyModuleTextStyle: Boolean,
        paragraphStart: Boolean,
        flushBefore: (() -> Unit)? = null
    ): Boolean {
        if (!shownFeatures.showSubheadings) {
            return false
        }
        val subheadings = externalSubheadingsByVerse[verse.reference.verseNumber].orEmpty()
        if (subheadings.isEmpty()) {
            return false
        }
        // Runs before any subheading block is added, so a caller's open paragraph lands above the
        // subheadings.
        flushBefore?.invoke()
        subheadings.forEach { subheading ->
            blocks += buildExternalSubheadingBlock(
                chapterNumber = verse.reference.chapterNumber,
                verseNumber = verse.reference.verseNumber,
                item = subheading,
                bookAbbreviationByNumber = bookAbbreviationByNumber,
                direction = verse.direction,
                typography = typography,
                shownFeatures = shownFeatures,
                useNightMode = useNightMode,
                applyModuleTextStyle = applyModuleTextStyle,
                paragraphStart = paragraphStart
            )
        }
        return true
    }

    /**
     * Turns an embedded subheading line into a SUBHEADING block. Words keep their parsed kind,
     * activation kinds and marker content, and get their text through accent and vowelization
     * stripping. Unlike blockOf, a line with no words adds nothing.
     */
    private fun addEmbeddedSubheadingBlock(
        blocks: MutableList<BibleContentBlock>,
        verse: ParsedVerse,
        line: ParsedVerseLine,
        shownFeatures: BibleShownFeatures,
        paragraphStart: Boolean = false
    ) {
        val verseNumber = verse.reference.verseNumber
        // The typography of every word in the subheading depends on whether any word in it is a
        // cross reference.
        val containsCrossReference = line.words.any { it.kind == BibleContentWordKind.CROSS_REFERENCE }
        val words = line.words
            .map { word ->
                BibleContentWord(
                    chapterNumber = verse.reference.chapterNumber,
                    verseNumber = verseNumber,
                    wordNumber = word.wordNumber,
                    kind = word.kind,
                    text = word.text.withShownFeaturesTextProcessing(shownFeatures),
                    direction = line.direction,
                    typography = typography.styleForKind(
                        kind = word.kind,
                        shownFeatures = shownFeatures,
                        subheadingContainsHyperlinks = containsCrossReference
                    ),
                    activationKinds = word.activationKinds,
                    markerContent = word.markerContent,
                    storageVerseNumber = verse.storageVerseNumber,
                    endsWithSpace = word.endsWithSpace
                )
            }
        if (words.isEmpty()) {
            return
        }
        blocks += BibleContentBlock(
            kind = BibleContentWordKind.SUBHEADING,
            words = words,
            paragraphStart = paragraphStart
        )
    }

    /**
     * Builds one VERSE_TEXT block from a single line, or returns null when no word is left to
     * display. Only indented lines with paragraphs shown get indent, and perVerse is always true
     * here.
     */
    private fun verseBlock(
        verse: ParsedVerse,
        line: ParsedVerseLine,
        shownFeatures: BibleShownFeatures,
        footnoteAccumulator: FootnoteTextAccumulator,
        wordLinkingSettings: BibleWordActionSettings
    ): BibleContentBlock? {
        val chapterNumber = verse.reference.chapterNumber
        val verseNumber = verse.reference.verseNumber
        val words = buildVerseWords(verse, line, shownFeatures, verseNumber, footnoteAccumulator, wordLinkingSettings)
        if (words.isEmpty()) {
            return null
        }
        return blockOf(
            kind = BibleContentWordKind.VERSE_TEXT,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            direction = line.direction,
            shownFeatures = shownFeatures,
            words = words,
            startsIndentedParagraph = shownFeatures.showParagraphs && line.kind == ParsedVerseLineKind.INDENTED_TEXT,
            allowsVerseActivation = true
        )
    }

    /**
     * Turns one parsed line into display words. It may add a verse-number word and emit
     * interlinear rows in place of Strong numbers and morphology. It registers footnote markers in
     * the accumulator and skips hidden words, keeping their trailing spaces. Word order follows
     * the parsed order, with the synthesized verse number first.
     */
    private fun buildVerseWords(
        verse: ParsedVerse,
        line: ParsedVerseLine,
        shownFeatures: BibleShownFeatures,
        verseNumber: Int,
        footnoteAccumulator: FootnoteTextAccumulator,
        wordLinkingSettings: BibleWordActionSettings
    ): List<BibleContentWord> {
        val chapterNumber = verse.reference.chapterNumber
        // Points the accumulator at this chapter and verse before any note text or marker below is
        // recorded. It runs for every line built, including each line added to a paragraph
        // builder.
        footnoteAccumulator.beginVerse(chapterNumber, verseNumber)
        val words = mutableListOf<BibleContentWord>()
        // A verse number word, numbered 0, is put first only when the line carries verse-number
        // text, the parser did not already give a VERSE_NUMBER word and verse numbering is shown.
        line.verseNumberText?.let { verseNumberText ->
            val hasParsedVerseNumber = line.words.any { it.kind == BibleContentWordKind.VERSE_NUMBER }
            if (!hasParsedVerseNumber && shownFeatures.showVersesNumbering) {
                words += shapedWord(
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumber,
                    wordNumber = 0,
                    kind = BibleContentWordKind.VERSE_NUMBER,
                    text = verseNumberText,
                    direction = line.direction,
                    shownFeatures = shownFeatures,
                    activationKinds = defaultActivationKindsFor(BibleContentWordKind.VERSE_NUMBER),
                    storageVerseNumber = verse.storageVerseNumber
                )
            }
        }
        // All NOTE text goes to the accumulator, whether or not explanations are shown, so
        // footnote markers can still get their text.
        line.words.forEach { word ->
            if (word.kind == BibleContentWordKind.NOTE) {
                footnoteAccumulator.onNoteText(word.text.withShownFeaturesTextProcessing(shownFeatures))
            }
        }
        val strongNumbersByWordNumber = strongAttachmentByWordNumber(line.words)
        val morphologyByWordNumber = morphologyByStrongWordNumber(line.words)
        // Interlinear rows are used only when the active display context has row settings and
        // interlinear display is on; otherwise this is null and Strong words are shaped inline.
        val interlinearRows = activeStrongNumberDisplay?.interlinearRows?.takeIf { shownFeatures.showInterlinear }
        // Text of the last displayed Strong number on this line; it becomes the topic of the
        // morphology row that follows. An empty Strong text resets it to null.
        var precedingStrongTopic: String? = null
        for (index in line.words.indices) {
            val word = line.words[index]
            // At the first NOTE of a run of NOTE words, and only when explanation rows are
            // enabled, every NOTE in the run is emitted once as INTERLINEAR_EXPLANATION. The
            // current word then still goes through the normal path below, where shouldDisplay
            // decides whether it also appears as a NOTE.
            if (
                interlinearRows?.takeIf { it.showExplanation }?.let { rows ->
                    word.kind == BibleContentWordKind.NOTE &&
                        (index == 0 || line.words[index - 1].kind != BibleContentWordKind.NOTE)
                } == true
            ) {
                var noteIndex = index
                while (noteIndex < line.words.size && line.words[noteIndex].kind == BibleContentWordKind.NOTE) {
                    shapedParsedWord(
                        chapterNumber = chapterNumber,
                        verseNumber = verseNumber,
                        word = line.words[noteIndex],
                        shownFeatures = shownFeatures,
                        direction = line.direction,
                        kind = BibleContentWordKind.INTERLINEAR_EXPLANATION,
                        storageVerseNumber = verse.storageVerseNumber
                    )?.let(words::add)
                    noteIndex += 1
                }
            }
            // In interlinear mode, a visible Strong number or morphology word becomes its
            // interlinear row words, possibly none, and is never shaped inline.
            if (
                interlinearRows != null &&
                (word.kind == BibleContentWordKind.STRONG_NUMBER || word.kind == BibleContentWordKind.MORPHOLOGY) &&
                word.shouldDisplay(shownFeatures)
            ) {
                val translation = word.text.withShownFeaturesTextProcessing(shownFeatures).trim()
                if (word.kind == BibleContentWordKind.STRONG_NUMBER) {
                    precedingStrongTopic = translation.takeIf { it.isNotEmpty() }
                }
                words += interlinearRowWords(
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumber,
                    word = word,
                    translation = translation,
                    strongTopic = precedingStrongTopic,
                    strongMorphology = morphologyByWordNumber[word.wordNumber],
                    rows = interlinearRows,
                    shownFeatures = shownFeatures,
                    textDirection = line.direction,
                    storageVerseNumber = verse.storageVerseNumber
                )
                continue
            }
            // previousDisplayedKind skips interlinear explanation words. So the Strong separator
            // and the leading inset depend on the last real text word, not on a row inserted
            // between.
            val shaped = shapedParsedWord(
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                word = line.words[index],
                shownFeatures = shownFeatures,
                direction = line.direction,
                attachedStrongNumbers = strongNumbersByWordNumber[line.words[index].wordNumber],
                strongMorphology = morphologyByWordNumber[line.words[index].wordNumber],
                previousDisplayedKind = words.getOrNull(words.lastTextWordIndex())?.kind,
                storageVerseNumber = verse.storageVerseNumber
            )
            // A hidden word gives null. If it ended with a space, that space moves to the last
            // text word so the words around the hidden one do not run together. For example, "in"
            // followed by a hidden Strong number ending with a space gets endsWithSpace true.
            if (shaped == null) {
                if (line.words[index].endsWithSpace) {
                    val lastIndex = words.lastTextWordIndex()
                    if (lastIndex >= 0) {
                        words[lastIndex] = words[lastIndex].copy(endsWithSpace = true)
                    }
                }
                continue
            }
            // Each displayed footnote marker is registered under its chapter, verse and word
            // number, the same key the footnote pass in buildChapterBlocks reads.
            if (shaped.kind == BibleContentWordKind.FOOTNOTE_MARKER) {
                footnoteAccumulator.onFootnoteMarker(
                    BibleWordKey(shaped.chapterNumber, shaped.verseNumber, shaped.wordNumber)
                )
            }
            words += shaped
        }
        return words
    }

    /**
     * Maps word numbers to the Strong numbers and morphology that follow them. STRONG_NUMBER words
     * are joined with a space and MORPHOLOGY is joined with a comma. For example, text word 5
     * followed by "A", "B" and morphology "M" gives {5: "A B,M"}. A NOTE adds its number to the
     * current targets, so later numbers attach to both the text word and the note.
     */
    private fun strongAttachmentByWordNumber(
        parsedWords: List<ParsedVerseWord>
    ): Map<Int, String> {
        val result = mutableMapOf<Int, StringBuilder>()
        val targetWordNumbers = mutableListOf<Int>()
        val pendingStrongNumbers = StringBuilder()

        // Appends the pending group to every target and clears it. When there is no target it
        // returns and keeps the pending text, so numbers seen before the first text word, or after
        // an unlisted kind, are joined to the next group flushed. A target that already has text
        // gets a space before the new group.
        fun flushPending() {
            if (targetWordNumbers.isEmpty() || pendingStrongNumbers.isEmpty()) {
                return
            }
            targetWordNumbers.forEach { targetWordNumber ->
                val builder = result.getOrPut(targetWordNumber) { StringBuilder() }
                if (builder.isNotEmpty()) {
                    builder.append(" ")
                }
                builder.append(pendingStrongNumbers)
            }
            pendingStrongNumbers.clear()
        }

        parsedWords.forEach { word ->
            when (word.kind) {
                BibleContentWordKind.STRONG_NUMBER -> {
                    if (pendingStrongNumbers.isNotEmpty()) {
                        pendingStrongNumbers.append(" ")
                    }
                    pendingStrongNumbers.append(word.text)
                }
                BibleContentWordKind.MORPHOLOGY -> {
                    if (pendingStrongNumbers.isNotEmpty()) {
                        pendingStrongNumbers.append(",")
                    }
                    pendingStrongNumbers.append(word.text)
                }
                BibleContentWordKind.WORDS_OF_JESUS,
                BibleContentWordKind.INSERTED_WORD,
                BibleContentWordKind.EMPHASIS,
                BibleContentWordKind.INSERTED_WORDS_OF_JESUS,
                BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS,
                BibleContentWordKind.VERSE_TEXT -> {
                    // A new text word flushes numbers gathered for the earlier target, then
                    // becomes the only target.
                    flushPending()
                    targetWordNumbers.clear()
                    targetWordNumbers += word.wordNumber
                }
                BibleContentWordKind.NOTE -> {
                    flushPending()
                    targetWordNumbers += word.wordNumber
                }
                else -> {
                    // Any other kind, such as punctuation or a marker, flushes and leaves no
                    // target until the next text word.
                    flushPending()
                    targetWordNumbers.clear()
                }
            }
        }
        flushPending()
        return result.mapValues { it.value.toString() }
    }

    /**
     * Maps a Strong number's word number to the trimmed text of the morphology word right after
     * it. Morphology that does not directly follow a Strong number, or that trims to empty, is
     * ignored.
     */
    private fun morphologyByStrongWordNumber(
        parsedWords: List<ParsedVerseWord>
    ): Map<Int, String> {
        val result = mutableMapOf<Int, String>()
        parsedWords.zipWithNext().forEach { (word, nextWord) ->
            if (
                word.kind == BibleContentWordKind.STRONG_NUMBER &&
                nextWord.kind == BibleContentWordKind.MORPHOLOGY
            ) {
                nextWord.text.trim().takeIf { it.isNotEmpty() }?.let {
                    result[word.wordNumber] = it
                }
            }
        }
        return result
    }

    /**
     * Shapes one parsed word for inline display, or returns null when shouldDisplay hides it. The
     * INTERLINEAR_EXPLANATION kind skips that check, so explanation rows appear even with
     * explanations hidden. Activation kinds and topic are taken from the word's parsed kind, even
     * when kind is overridden.
     */
    private fun shapedParsedWord(
        chapterNumber: Int,
        verseNumber: Int,
        word: ParsedVerseWord,
        shownFeatures: BibleShownFeatures,
        direction: TextDirection,
        kind: BibleContentWordKind = word.kind,
        attachedStrongNumbers: String? = null,
        strongMorphology: String? = null,
        previousDisplayedKind: BibleContentWordKind? = null,
        storageVerseNumber: Int? = null
    ): BibleContentWord? {
        if (kind != BibleContentWordKind.INTERLINEAR_EXPLANATION && !word.shouldDisplay(shownFeatures)) {
            return null
        }
        // A Strong number's topic is its processed text, with morphology added after a comma when
        // known, for example "A" plus "M" gives "A,M". An empty text gives no topic, and other
        // kinds never get one.
        val strongNumberTopic = word.takeIf { it.kind == BibleContentWordKind.STRONG_NUMBER }?.let {
            val topic = it.text.withShownFeaturesTextProcessing(shownFeatures)
            if (topic.isEmpty()) null else if (strongMorphology.isNullOrEmpty()) topic else "$topic,$strongMorphology"
        }
        val displayText = displayTextForParsedWord(word, shownFeatures, direction, previousDisplayedKind)
        // Activation kinds stored for the parsed kind take precedence; the parser's own kinds are
        // used only when none are stored for it.
        val activationKinds = storedWordActivationKindsFor(word.kind).ifEmpty { word.activationKinds }
        val leadingSpacesAfterStrongNumber = bibleTextLeadingInsetAfterStrong(kind, displayText, previousDisplayedKind)
        return shapedWord(
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            wordNumber = word.wordNumber,
            kind = kind,
            text = displayText,
            direction = direction,
            shownFeatures = shownFeatures,
            activationKinds = activationKinds,
            markerContent = word.markerContent,
            attachedStrongNumbers = attachedStrongNumbers,
            strongNumberTopic = strongNumberTopic,
            leadingSpacesAfterStrongNumber = leadingSpacesAfterStrongNumber,
            storageVerseNumber = storageVerseNumber,
            endsWithSpace = word.endsWithSpace
        )
    }

    /**
     * Gives the text shown for a parsed word after accent and vowelization stripping. Morphology
     * gets a midpoint mark and Strong numbers get a replacement and a separator; every other kind
     * is shown as processed.
     */
    private fun displayTextForParsedWord(
        word: ParsedVerseWord,
        shownFeatures: BibleShownFeatures,
        direction: TextDirection,
        previousDisplayedKind: BibleContentWordKind?
    ): String {
        val raw = word.text.withShownFeaturesTextProcessing(shownFeatures)
        val display = activeStrongNumberDisplay
        return when (word.kind) {
            BibleContentWordKind.MORPHOLOGY -> {
                if (shownFeatures.showStrongNumbers) {
                    morphologyDisplayText(raw, direction)
                } else {
                    raw
                }
            }
            BibleContentWordKind.STRONG_NUMBER -> {
                // The active display context may replace the raw Strong text, but only while
                // Strong numbers are shown.
                val mapped = if (display != null && shownFeatures.showStrongNumbers) {
                    display.replacementProvider.getReplacement(raw)
                } else {
                    raw
                }
                when {
                    // The separator depends on the last displayed word. Nothing goes before an
                    // empty text or the first word. " | " separates consecutive Strong numbers, so
                    // "A" then "B" shows "A | B". After any other kind a single space comes first.
                    mapped.isEmpty() -> mapped
                    previousDisplayedKind == null -> mapped
                    previousDisplayedKind == BibleContentWordKind.STRONG_NUMBER -> " | $mapped"
                    else -> " $mapped"
                }
            }
            else -> raw
        }
    }

    /**
     * Turns a Strong number or morphology word into interlinear row words. Morphology gives at
     * most one row. A Strong number gives up to four lexicon rows from the replacement provider,
     * then an optional number row. An empty translation gives no rows.
     */
    private fun interlinearRowWords(
        chapterNumber: Int,
        verseNumber: Int,
        word: ParsedVerseWord,
        translation: String,
        strongTopic: String?,
        strongMorphology: String?,
        rows: InterlinearRowsSettings,
        shownFeatures: BibleShownFeatures,
        textDirection: TextDirection,
        storageVerseNumber: Int?
    ): List<BibleContentWord> {
        if (translation.isEmpty()) {
            return emptyList()
        }
        if (word.kind == BibleContentWordKind.MORPHOLOGY) {
            if (!rows.showMorphology) {
                return emptyList()
            }
            // Without a preceding Strong number on the line the morphology row has no topic;
            // otherwise the topic is "strong,morph".
            val topic = strongTopic?.let { "$it,$translation" }
            return listOf(
                interlinearRowWord(
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumber,
                    source = word,
                    shownFeatures = shownFeatures,
                    storageVerseNumber = storageVerseNumber,
                    kind = BibleContentWordKind.INTERLINEAR_MORPHOLOGY,
                    text = translation,
                    textDirection = textDirection,
                    strongNumberTopic = topic
                )
            )
        }
        val replacement = activeStrongNumberDisplay?.replacementProvider?.replacementFor(translation)
        val interlinearWords = mutableListOf<BibleContentWord>()
        // Each lexicon row appears only when its setting is on and the provider's value is
        // non-blank after trimming. Its direction is found from the value's own script, not the
        // line's.
        listOf(
            Triple(BibleContentWordKind.INTERLINEAR_LEXEME, rows.showLexeme, replacement?.lexeme),
            Triple(BibleContentWordKind.INTERLINEAR_TRANSLITERATION, rows.showTransliteration, replacement?.transliteration),
            Triple(BibleContentWordKind.INTERLINEAR_PRONUNCIATION, rows.showPronunciation, replacement?.pronunciation),
            Triple(BibleContentWordKind.INTERLINEAR_SHORT_DEFINITION, rows.showShortDefinition, replacement?.shortDefinition)
        ).forEach { (kind, enabled, value) ->
            val itemText = value?.trim().orEmpty()
            if (enabled && itemText.isNotEmpty()) {
                interlinearRowWord(
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumber,
                    source = word,
                    shownFeatures = shownFeatures,
                    storageVerseNumber = storageVerseNumber,
                    kind = kind,
                    text = itemText,
                    textDirection = TextDirection.forScript(itemText),
                    strongNumberTopic = translation
                ).let(interlinearWords::add)
            }
        }
        if (rows.showStrongNumber) {
            // first() is reached only with a non-empty translation, because empty translations
            // returned above. A leading letter is uppercased, so "g12" shows as "G12"; a leading
            // digit leaves the text unchanged.
            val displayNumber = if (translation.first().isLetter()) {
                translation.first().uppercaseChar() + translation.substring(1)
            } else {
                translation
            }
            val topic = if (strongMorphology.isNullOrEmpty()) translation else "$translation,$strongMorphology"
            interlinearWords += interlinearRowWord(
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                source = word,
                shownFeatures = shownFeatures,
                storageVerseNumber = storageVerseNumber,
                kind = BibleContentWordKind.INTERLINEAR_STRONG_NUMBER,
                text = displayNumber,
                textDirection = textDirection,
                strongNumberTopic = topic
            )
        }
        return interlinearWords
    }

    /**
     * Index of the last word that is not an interlinear explanation, or -1 when there is none.
     */
    private fun List<BibleContentWord>.lastTextWordIndex(): Int =
        indexOfLast { it.kind != BibleContentWordKind.INTERLINEAR_EXPLANATION }

    /**
     * Builds one interlinear row word. It keeps the source word's number so rows line up under the
     * original word, and takes the activation kinds stored for the row kind.
     */
    private fun interlinearRowWord(
        chapterNumber: Int,
        verseNumber: Int,
        source: ParsedVerseWord,
        shownFeatures: BibleShownFeatures,
        storageVerseNumber: Int?,
        kind: BibleContentWordKind,
        text: String,
        textDirection: TextDirection,
        strongNumberTopic: String?
    ): BibleContentWord {
        return shapedWord(
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            wordNumber = source.wordNumber,
            kind = kind,
            text = text,
            direction = textDirection,
            shownFeatures = shownFeatures,
            activationKinds = storedWordActivationKindsFor(kind),
            strongNumberTopic = strongNumberTopic,
            storageVerseNumber = storageVerseNumber
        )
    }

    private fun morphologyDisplayText(text: String, direction: TextDirection): String {
        val midpoint = "\u00b7"
        return if (direction == TextDirection.RIGHT_TO_LEFT) {
            text + "\u200a$midpoint\u200a"
        } else {
            "\u200a$midpoint\u200a$text"
        }
    }

    /**
     * Single place where BibleContentWord is built for shaped text. Typography comes from the kind
     * and shown features, and the leading inset count becomes leadingInsetEmSpaces. Words end with
     * a space unless the caller says otherwise.
     */
    private fun shapedWord(
        chapterNumber: Int,
        verseNumber: Int,
        wordNumber: Int,
        kind: BibleContentWordKind,
        text: String,
        direction: TextDirection,
        shownFeatures: BibleShownFeatures,
        activationKinds: Set<BibleContentWordActivationType> = emptySet(),
        markerContent: String? = null,
        attachedStrongNumbers: String? = null,
        strongNumberTopic: String? = null,
        leadingSpacesAfterStrongNumber: Int = 0,
        storageVerseNumber: Int? = null,
        endsWithSpace: Boolean = true
    ): BibleContentWord = BibleContentWord(
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
        wordNumber = wordNumber,
        kind = kind,
        text = text,
        direction = direction,
        typography = typography.styleForKind(kind, shownFeatures),
        activationKinds = activationKinds,
        markerContent = markerContent,
        attachedStrongNumbers = attachedStrongNumbers,
        strongNumberTopic = strongNumberTopic,
        leadingInsetEmSpaces = leadingSpacesAfterStrongNumber,
        storageVerseNumber = storageVerseNumber,
        endsWithSpace = endsWithSpace
    )

    /**
     * Returns 1 only when all three checks pass: the previous displayed word is a Strong number or
     * morphology, this kind is listed in the companion set, and the text is not punctuation that
     * follows a word. For example, after a Strong number "and" gets 1 but "," gets 0.
     */
    private fun bibleTextLeadingInsetAfterStrong(
        kind: BibleContentWordKind,
        displayText: String,
        previousDisplayedKind: BibleContentWordKind?
    ): Int {
        if (previousDisplayedKind != BibleContentWordKind.STRONG_NUMBER &&
            previousDisplayedKind != BibleContentWordKind.MORPHOLOGY
        ) {
            return 0
        }
        if (kind !in bibleTextKindsReceivingStrongTrailingSpace) {
            return 0
        }
        // Whether a text counts as trailing punctuation depends on the language's quote flag set
        // for this build.
        if (BibleTextPunctuation.isPunctuationAfterWord(displayText, leftDoubleQuoteIsClosing)) {
            return 0
        }
        return 1
    }

    /**
     * Builds a block of one kind from the given words. An empty word list is replaced by a single
     * empty-text word numbered 1 at the given chapter and verse, so the block always has at least
     * one word.
     */
    private fun blockOf(
        kind: BibleContentWordKind,
        chapterNumber: Int,
        verseNumber: Int,
        direction: TextDirection,
        shownFeatures: BibleShownFeatures,
        words: List<BibleContentWord>,
        startsIndentedParagraph: Boolean = false,
        startsParagraph: Boolean = false,
        allowsVerseActivation: Boolean = false
    ): BibleContentBlock {
        return BibleContentBlock(
            kind = kind,
            words = words.ifEmpty {
                listOf(
                    shapedWord(
                        chapterNumber = chapterNumber,
                        verseNumber = verseNumber,
                        wordNumber = 1,
                        kind = kind,
                        text = "",
                        direction = direction,
                        shownFeatures = shownFeatures
                    )
                )
            },
            indent = startsIndentedParagraph,
            paragraphStart = startsParagraph,
            perVerse = allowsVerseActivation
        )
    }

    /**
     * Adds a block for the pending line when there is one. A null line does nothing, and a line
     * whose words are all hidden adds no block because verseBlock returns null.
     */
    private fun flushPendingLine(
        line: ParsedVerseLine?,
        verse: ParsedVerse,
        shownFeatures: BibleShownFeatures,
        footnoteAccumulator: FootnoteTextAccumulator,
        wordLinkingSettings: BibleWordActionSettings,
        blocks: MutableList<BibleContentBlock>
    ) {
        val pending = line ?: return
        verseBlock(verse, pending, shownFeatures, footnoteAccumulator, wordLinkingSettings)?.let {
            blocks += it
        }
    }

    /**
     * A verse after parsing: its reference, direction and parsed lines. storageVerseNumber is
     * copied onto every word built from the verse.
     */
    internal data class ParsedVerse(
        val reference: BibleReferenceNative,
        val direction: TextDirection,
        val lines: List<ParsedVerseLine>,
        val storageVerseNumber: Int? = null
    )

    /**
     * Gathers words from one or more lines, possibly from several verses, into a single VERSE_TEXT
     * block. It is an inner class because addWords uses the outer builder's buildVerseWords and so
     * reads its per-call fields.
     */
    internal inner class VerseBlockBuilder(
        private val shownFeatures: BibleShownFeatures,
        private val footnoteAccumulator: FootnoteTextAccumulator,
        private val wordLinkingSettings: BibleWordActionSettings,
        private val paragraphStart: Boolean = false,
        private val forceNewLine: Boolean = false
    ) {
        private val words = mutableListOf<BibleContentWord>()

        /**
         * Each call shapes the line through buildVerseWords, which also records footnotes for this
         * verse in the shared accumulator, and appends the result in order.
         */
        fun addWords(verse: ParsedVerse, line: ParsedVerseLine) {
            val verseNumber = verse.reference.verseNumber
            words += buildVerseWords(verse, line, shownFeatures, verseNumber, footnoteAccumulator, wordLinkingSettings)
        }

        /**
         * Returns null when nothing was added. Otherwise the block takes a copy of the word list,
         * is never indented, and carries the paragraphStart and forceNewLine flags given at
         * creation.
         */
        fun build(): BibleContentBlock? = if (words.isEmpty()) {
            null
        } else {
            BibleContentBlock(
                kind = BibleContentWordKind.VERSE_TEXT,
                indent = false,
                paragraphStart = paragraphStart,
                forceNewLine = forceNewLine,
                words = words.toList()
            )
        }
    }
}

/**
 * Decides from the shown-feature settings whether a parsed word of a given kind is displayed.
 * Strong numbers and morphology share one switch, and every kind not listed is always shown.
 */
internal fun ParsedVerseWord.shouldDisplay(shownFeatures: BibleShownFeatures): Boolean {
    return when (kind) {
        BibleContentWordKind.STRONG_NUMBER,
        BibleContentWordKind.MORPHOLOGY,
        -> shownFeatures.showStrongNumbers
        BibleContentWordKind.FOOTNOTE_MARKER -> shownFeatures.showFootnotes
        BibleContentWordKind.NOTE -> shownFeatures.showExplanations
        BibleContentWordKind.CROSS_REFERENCE -> shownFeatures.showCrossReferences
        BibleContentWordKind.VERSE_NUMBER -> shownFeatures.showVersesNumbering
        else -> true
    }
}

/**
 * Characters removed from every processed text when accents are hidden.
 */
private val removableAccentsRegex = Regex("[\u0591\u0592\u0593\u0594\u0595\u0596\u0597\u0598\u0599\u059A\u059B\u059C\u059D\u059E\u059F\u05A0\u05A1\u05A2\u05A3\u05A4\u05A5\u05A6\u05A7\u05A8\u05A9\u05AA\u05AB\u05AC\u05AD\u05AE\u05AF\u05BD\u05BF\u05C4\u05C5\u00B4\u0301\u0300]")

/**
 * Characters removed from every processed text when vowelizations are hidden.
 */
private val vowelizationsRegex = Regex("[\u05B0\u05B1\u05B2\u05B3\u05B4\u05B5\u05B6\u05B7\u05B8\u05B9\u05BA\u05BB\u05BC\u05C7\u05C1\u05C2]")

/**
 * Strips accent characters when accents are hidden, then vowelization characters when
 * vowelizations are hidden. With both shown the text comes back as it was; with both hidden, both
 * sets are removed.
 */
internal fun String.withShownFeaturesTextProcessing(shownFeatures: BibleShownFeatures): String {
    var result = this
    if (!shownFeatures.showAccents) {
        result = result.replace(removableAccentsRegex, "")
    }
    if (!shownFeatures.showVowelizations) {
        result = result.replace(vowelizationsRegex, "")
    }
    return result
}
