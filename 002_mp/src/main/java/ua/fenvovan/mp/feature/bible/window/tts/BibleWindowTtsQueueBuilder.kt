/*
 * Builds and extends the continuous read-aloud queue for a Bible window. Chapter content is loaded
 * with TTS-specific display features and turned into per-verse speak verses. Those verses are
 * grouped into speak units, commentary article sentences are optionally spliced in before or after
 * their verses, and chapter and book headings are prepended. The result is appended to the shared
 * TtsSession. The usual call path is extendContinuousTtsQueueAfterStart →
 * appendContinuousChapterUnits → loadTtsChapterContents → collectSpeakVersesFromContents →
 * buildContinuousSpeakUnits. While commentary units are built, the tts controller's
 * highlight-range and payload maps are filled as a side effect.
 */
package ua.fenvovan.mp.feature.bible.window.tts

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.tts.BibleSpeakQueueBuilder
import ua.fenvovan.mp.domain.tts.BibleSpeakVerse
import ua.fenvovan.mp.domain.tts.BibleSpeakableVerseText
import ua.fenvovan.mp.domain.tts.BibleTtsHeadingUnits
import ua.fenvovan.mp.domain.tts.SpeakUnit
import ua.fenvovan.mp.domain.tts.SpeakableUnitSplitter
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.commentary.BibleWindowCommentaryController
import ua.fenvovan.mp.feature.bible.window.loading.BibleWindowContentLoader

internal class BibleWindowTtsQueueBuilder(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
    private val bibleModuleTextRepository: BibleModuleTextRepository,
    private val logger: Logger,
    private val ttsSession: TtsSession,
) {
    /**
     * Captured once from the store, but `.value` is read at each use, so titles and chapter lists
     * always reflect the current window state.
     */
    private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow

    /**
     * The getters below go through viewModel on every access instead of holding their own
     * references.
     */
    private val contentLoader: BibleWindowContentLoader
        get() = viewModel.contentLoader

    private val commentaries: BibleWindowCommentaryController
        get() = viewModel.commentaries

    private val tts: BibleWindowTtsController
        get() = viewModel.tts

    /**
     * Returns an empty list on any failure other than cancellation, after logging the message, so
     * callers treat a failed load the same as "nothing to speak".
     */
    internal suspend fun loadTtsChapterContents(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: Collection<Int>,
    ): List<BibleChapterContent> {
        val loadFeatures = ttsLoadShownFeatures()
        return try {
            // The loader gets the same TTS features, so commentary hyperlinks only appear in the
            // content when the commentaryLinks preference is on.
            val commentaryHyperlinksLoader = commentaries.commentaryHyperlinksLoaderFor(
                moduleAbbreviation,
                bookNumber,
                loadFeatures,
            )
            bibleModuleTextRepository.loadChapterContents(
                moduleAbbreviation = moduleAbbreviation,
                bookNumber = bookNumber,
                chapterNumbers = chapterNumbers,
                shownFeatures = loadFeatures,
                commentaryHyperlinksLoader = commentaryHyperlinksLoader,
            )
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being swallowed as an
            // empty result by the generic handler below.
            throw error
        } catch (error: Throwable) {
            logger.log(
                "Bible TTS failed to load chapters: ${error.message.orEmpty()}",
            )
            emptyList()
        }
    }

    /**
     * Empty verses produce an empty list, so no heading units are added either. Commentary
     * insertion runs on the grouped verse units before headings are prepended, so its index
     * lookups see only verse units.
     */
    internal suspend fun buildContinuousSpeakUnits(
        chapterContents: List<BibleChapterContent>,
        verses: List<BibleSpeakVerse>,
        bookNumber: Int,
        bookAbbreviation: String,
        moduleAbbreviation: String,
    ): List<SpeakUnit> {
        if (verses.isEmpty()) return emptyList()
        var units = BibleSpeakQueueBuilder.buildUnits(
            verses = verses,
            mergeAcrossVerses = syncedSettings.ttsPreferences.phrasesAcrossVerses,
        )
        if (syncedSettings.ttsPreferences.commentaryLinks) {
            units = insertCommentarySpeakUnits(
                units = units,
                chapterContents = chapterContents,
                bookNumber = bookNumber,
                bookAbbreviation = bookAbbreviation,
                moduleAbbreviation = moduleAbbreviation,
            )
        }
        return BibleTtsHeadingUnits.prependToUnits(
            units = units,
            bookTitle = stateFlow.value.bookTitle,
            chapterTitlesByNumber = BibleTtsHeadingUnits.chapterTitlesFromContents(chapterContents),
            true,
        )
    }

    /**
     * Copies the window's current features with verse numbering, paragraphs and subheadings turned
     * off and Strong numbers turned on. Commentary hyperlinks follow the TTS preference rather
     * than the window setting.
     */
    private fun ttsLoadShownFeatures(): BibleShownFeatures =
        contentLoader.shownFeatures.copy(
            showParagraphs = false,
            showStrongNumbers = true,
            showCommentaryHyperlinks = syncedSettings.ttsPreferences.commentaryLinks,
            showVersesNumbering = false,
            showSubheadings = false,
        )

    /**
     * Identifies a verse by chapter and verse only; every call handles a single book.
     */
    private data class TtsVerseKey(
        val chapterNumber: Int,
        val verseNumber: Int,
    )

    /**
     * Keeps the hyperlink together with its word position, which is needed both to load the
     * article and to build the playback payload.
     */
    private data class CommentaryHyperlinkWord(
        val hyperlink: CommentaryHyperlinkData,
        val wordKey: BibleWordKey,
    )

    /**
     * Index refers to a position in the original, unmodified units list.
     */
    private data class TtsUnitInsertion(
        val index: Int,
        val units: List<SpeakUnit>,
    )

    /**
     * Maps each verse to the index of its first and last unit. Preceding links are inserted at the
     * first index and concluding links right after the last index. Example: units [1:1, 1:1, 1:2]
     * give first(1:1)=0, last(1:1)=1, first(1:2)=2. A concluding link on 1:1 and a preceding link
     * on 1:2 both target index 2. Units whose id does not parse are ignored.
     */
    private suspend fun insertCommentarySpeakUnits(
        units: List<SpeakUnit>,
        chapterContents: List<BibleChapterContent>,
        bookNumber: Int,
        bookAbbreviation: String,
        moduleAbbreviation: String,
    ): List<SpeakUnit> {
        if (units.isEmpty()) return units

        val firstUnitIndexByVerse = mutableMapOf<TtsVerseKey, Int>()
        val lastUnitIndexByVerse = mutableMapOf<TtsVerseKey, Int>()
        units.forEachIndexed { index, unit ->
            val ref = BibleSpeakQueueBuilder.parseUnitId(unit.id) ?: return@forEachIndexed
            val key = TtsVerseKey(ref.chapterNumber, ref.verseNumber)
            // Only the first occurrence is kept; lastUnitIndexByVerse is overwritten on every
            // match, so it ends at the final one.
            if (firstUnitIndexByVerse[key] == null) {
                firstUnitIndexByVerse[key] = index
            }
            lastUnitIndexByVerse[key] = index
        }

        val commentaryByVerse = mutableMapOf<TtsVerseKey, MutableList<CommentaryHyperlinkWord>>()
        for (chapter in chapterContents) {
            for (block in chapter.blocks) {
                for (word in block.words) {
                    if (word.kind != BibleContentWordKind.COMMENTARY_HYPERLINK) continue
                    val hyperlink = word.commentaryHyperlink ?: continue
                    // Only links that open in a balloon are spoken; other commentary links are
                    // skipped.
                    if (!commentaries.opensHyperlinkInBalloon(hyperlink)) continue
                    val verseNumber = word.verseNumber
                    // Words with a verse number of zero or less belong to no verse and cannot be
                    // anchored.
                    if (verseNumber <= 0) continue
                    val key = TtsVerseKey(chapter.chapterNumber, verseNumber)
                    commentaryByVerse.getOrPut(key) { mutableListOf() }
                        .add(
                            CommentaryHyperlinkWord(
                                hyperlink = hyperlink,
                                wordKey = BibleWordKey(
                                    chapterNumber = chapter.chapterNumber,
                                    verseNumber = verseNumber,
                                    wordNumber = word.wordNumber,
                                ),
                            ),
                        )
                }
            }
        }
        if (commentaryByVerse.isEmpty()) return units

        val insertions = mutableListOf<TtsUnitInsertion>()
        for ((key, links) in commentaryByVerse) {
            // The hyperlink's `preceding` flag decides whether its article is read before or after
            // the verse.
            val preceding = links.filter { it.hyperlink.preceding }
            val concluding = links.filterNot { it.hyperlink.preceding }
            // A verse with links but no unit in the queue (for example, one with empty text) gets
            // no commentary inserted.
            firstUnitIndexByVerse[key]?.let { firstIndex ->
                if (preceding.isNotEmpty()) {
                    insertions.add(
                        TtsUnitInsertion(
                            firstIndex,
                            commentarySpeakUnitsForHyperlinks(
                                hyperlinks = preceding,
                                bookNumber = bookNumber,
                                chapterNumber = key.chapterNumber,
                                verseNumber = key.verseNumber,
                                bookAbbreviation = bookAbbreviation,
                                moduleAbbreviation = moduleAbbreviation,
                                suffix = "p",
                            ),
                        ),
                    )
                }
            }
            lastUnitIndexByVerse[key]?.let { lastIndex ->
                if (concluding.isNotEmpty()) {
                    insertions.add(
                        TtsUnitInsertion(
                            lastIndex + 1,
                            commentarySpeakUnitsForHyperlinks(
                                hyperlinks = concluding,
                                bookNumber = bookNumber,
                                chapterNumber = key.chapterNumber,
                                verseNumber = key.verseNumber,
                                bookAbbreviation = bookAbbreviation,
                                moduleAbbreviation = moduleAbbreviation,
                                suffix = "c",
                            ),
                        ),
                    )
                }
            }
        }
        if (insertions.isEmpty()) return units

        // Insert from the highest index down so earlier indices stay valid.
        val result = units.toMutableList()
        // Descending index keeps lower indices valid while inserting. On a tie, preceding groups
        // (no ":c:") are inserted first, and the concluding group inserted afterwards lands in
        // front of them. In the example above the result is 1:1, 1:1, concluding(1:1),
        // preceding(1:2), 1:2. An insertion with no units sorts as non-concluding.
        for (insertion in insertions.sortedWith(
            compareByDescending<TtsUnitInsertion> { it.index }
                .thenBy { it.units.firstOrNull()?.id.orEmpty().contains(":c:") },
        )) {
            result.addAll(insertion.index, insertion.units)
        }
        return result
    }

    /**
     * For each link, loads the article's plain text and splits it into sentence units. Each
     * sentence's range in the article is recorded for balloon highlighting, and a payload is
     * stored under the first sentence id only. Links whose text yields no sentences are skipped,
     * but linkIndex still advances, so ids stay tied to the link's position. All units use the
     * ancillary pitch from the normalized preferences.
     */
    private suspend fun commentarySpeakUnitsForHyperlinks(
        hyperlinks: List<CommentaryHyperlinkWord>,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        bookAbbreviation: String,
        moduleAbbreviation: String,
        suffix: String,
    ): List<SpeakUnit> {
        val pitch = syncedSettings.ttsPreferences.normalized().ancillaryPitch
        val subtitle = "$bookAbbreviation $chapterNumber:$verseNumber"
        val result = mutableListOf<SpeakUnit>()
        for ((linkIndex, link) in hyperlinks.withIndex()) {
            val hyperlink = link.hyperlink
            val wordKey = link.wordKey
            val plainText = commentaries.loadHyperlinkedArticlePlainText(hyperlink, wordKey)
            // For example, book 40, chapter 5, verse 3, second concluding link gives the prefix
            // "bible-commentary:40:5:3:c:1"; the ":c:" segment is what the insertion sort checks.
            val unitIdPrefix = "bible-commentary:$bookNumber:$chapterNumber:$verseNumber:$suffix:$linkIndex"
            val sentences = SpeakableUnitSplitter.split(
                plainText = plainText,
                idPrefix = unitIdPrefix,
            )
            if (sentences.isEmpty()) continue
            for (sentence in sentences) {
                tts.ttsBalloonUnitHighlightRanges[sentence.id] = sentence.plainTextRange
            }
            tts.ttsCommentaryUnitPayloads.put(
                sentences.first().id,
                BibleWindowTtsController.CommentaryTtsUnitPayload(
                    hyperlink = hyperlink,
                    reference = commentaries.articlePosition(link.wordKey),
                    wordKey = link.wordKey,
                ),
            )
            for (sentence in sentences) {
                result.add(
                    SpeakUnit(
                        text = sentence.text,
                        id = sentence.id,
                        subtitle = subtitle,
                        pitch = pitch,
                    ),
                )
            }
        }
        return result
    }

    /**
     * Walks chapters in ascending order. Chapters before startChapter, or outside
     * onlyChapterNumbers when that set is given, are skipped. In startChapter only verses ≥
     * startVerse are kept; later chapters keep every verse > 0. Example: start 3:10 yields 3:10
     * onward, then all of chapter 4, and nothing from chapter 2.
     */
    internal fun collectSpeakVersesFromContents(
        chapterContents: List<BibleChapterContent>,
        bookNumber: Int,
        bookAbbreviation: String,
        startChapter: Int,
        startVerse: Int,
        onlyChapterNumbers: Set<Int>? = null,
    ): List<BibleSpeakVerse> {
        val result = mutableListOf<BibleSpeakVerse>()
        for (chapterContent in chapterContents.sortedBy { it.chapterNumber }) {
            val chapterNumber = chapterContent.chapterNumber
            if (onlyChapterNumbers != null && chapterNumber !in onlyChapterNumbers) continue
            if (chapterNumber < startChapter) continue
            val verseNumbers = chapterContent.blocks
                .asSequence()
                .flatMap { it.words.asSequence() }
                .map { it.verseNumber }
                .filter { verseNumber ->
                    verseNumber > 0 &&
                        (chapterNumber > startChapter || verseNumber >= startVerse)
                }
                .distinct()
                .sorted()
            for (verseNumber in verseNumbers) {
                // Text is assembled from all the given contents for this verse, so a verse split
                // across blocks is read as one.
                val text = BibleSpeakableVerseText.plainText(
                    chapterContents = chapterContents,
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumber,
                )
                // Verses with no speakable text are dropped, which also leaves them without units
                // for commentary anchoring.
                if (text.isEmpty()) continue
                result.add(
                    BibleSpeakVerse(
                        bookNumber = bookNumber,
                        chapterNumber = chapterNumber,
                        verseNumber = verseNumber,
                        text = text,
                        subtitle = "$bookAbbreviation $chapterNumber:$verseNumber",
                    ),
                )
            }
        }
        return result
    }

    /**
     * Loads only the window's chapters from startChapter on that were not already used. Example:
     * window chapters 1–5, start 3, already built from chapter 3 → loads 4 and 5. If none remain
     * and nothing was built yet, startChapter alone is loaded; otherwise nothing is appended.
     */
    internal suspend fun extendContinuousTtsQueueAfterStart(
        bookNumber: Int,
        bookAbbreviation: String,
        moduleAbbreviation: String,
        startChapter: Int,
        startVerse: Int,
        alreadyBuiltFromContents: List<BibleChapterContent>,
    ) {
        val loadedNumbers = BibleChapterContent.loadedChapterNumbers(alreadyBuiltFromContents)
        val chapterNumbers = stateFlow.value.chapterNumbers
            .filter { chapterNumber ->
                chapterNumber >= startChapter && chapterNumber !in loadedNumbers
            }
            .ifEmpty {
                if (alreadyBuiltFromContents.isEmpty()) listOf(startChapter) else emptyList()
            }
        if (chapterNumbers.isEmpty()) return
        appendContinuousChapterUnits(
            bookNumber = bookNumber,
            bookAbbreviation = bookAbbreviation,
            moduleAbbreviation = moduleAbbreviation,
            chapterNumbers = chapterNumbers,
            startChapter = startChapter,
            startVerse = startVerse,
        )
    }

    /**
     * Session ownership is checked again after the suspending load, so units are not appended to a
     * session this window no longer controls.
     */
    private suspend fun appendContinuousChapterUnits(
        bookNumber: Int,
        bookAbbreviation: String,
        moduleAbbreviation: String,
        chapterNumbers: List<Int>,
        startChapter: Int,
        startVerse: Int,
    ) {
        if (!tts.ttsOwnsSession || chapterNumbers.isEmpty()) return
        val loaded = loadTtsChapterContents(moduleAbbreviation, bookNumber, chapterNumbers)
        if (!tts.ttsOwnsSession || loaded.isEmpty()) return
        // Passing chapterNumbers as the filter keeps verses from any other chapters in the loaded
        // result out of the queue.
        val verses = collectSpeakVersesFromContents(
            chapterContents = loaded,
            bookNumber = bookNumber,
            bookAbbreviation = bookAbbreviation,
            startChapter = startChapter,
            startVerse = startVerse,
            onlyChapterNumbers = chapterNumbers.toSet(),
        )
        val units = buildContinuousSpeakUnits(
            chapterContents = loaded,
            verses = verses,
            bookNumber = bookNumber,
            bookAbbreviation = bookAbbreviation,
            moduleAbbreviation = moduleAbbreviation,
        )
        if (units.isNotEmpty()) {
            // Appended only when non-empty, so the session is not touched when nothing speakable
            // was found.
            ttsSession.appendUnits(units)
        }
    }
}
