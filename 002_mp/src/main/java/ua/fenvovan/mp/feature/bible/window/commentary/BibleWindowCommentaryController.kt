/*
 * Handles commentary behaviour for one Bible window. It keeps the in-text commentary preferences
 * and custom book sets, and builds per-chapter hyperlink loaders from them. It also turns
 * hyperlink taps and action-mode choices into pending open requests on the store's shared state
 * flow. A tapped hyperlink ends up as exactly one of three requests: commentaries for a verse, an
 * article in the commentary window, or an article balloon. The clear methods let whoever consumes
 * a request reset its field afterwards. Changing the selection preferences triggers a content
 * reload when a module is active.
 */
package ua.fenvovan.mp.feature.bible.window.commentary

import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.text.htmlToReadablePlainText
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.commentary.BibleChapterCommentaryHyperlinksLoader
import ua.fenvovan.mp.domain.commentary.CommentariesInBibleTextChapter
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDisplaySurface
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BalloonUsage
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bookset.BookSetProfileContent
import ua.fenvovan.mp.domain.profile.commentary.CommentaryInBibleTextPreferences
import ua.fenvovan.mp.domain.profile.commentary.CommentaryProfileContent
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.PendingOpenCommentaryArticleBalloon
import ua.fenvovan.mp.feature.bible.window.PendingOpenInCommentaryWindow
import ua.fenvovan.mp.feature.commentary.CommentariesInBibleTextLoader
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseRequest
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowLoader
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowRequest

/**
 * Commentary behavior owned by the Bible window ViewModel.
 */
class BibleWindowCommentaryController(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
    private val logger: Logger,
    private val toNativeLoadReference: (String, BibleReference) -> BibleReferenceNative,
    private val toCurrentChapterVerse: (String, Int, Int, Int) -> BibleChapterVerse,
    private val commentariesInBibleTextLoader: CommentariesInBibleTextLoader?,
    private val commentaryWindowLoader: CommentaryWindowLoader?,
) {
    /**
     * Same flow object as store.stateFlow; every read and update below goes through this shared
     * state.
     */
    private val stateFlow = store.stateFlow
    /**
     * Together with commentaryCustomBookSets, this is replaced only by
     * onCommentariesInBibleTextSelectionChanged and is read by commentaryHyperlinksLoaderFor when
     * it builds a loader.
     */
    private var commentaryInBibleTextPreferences = CommentaryInBibleTextPreferences.DEFAULT
    private var commentaryCustomBookSets: List<CustomBookSet> = emptyList()
    /**
     * These getters have no backing field, so they resolve through viewModel on each access rather
     * than once at construction.
     */
    private val contentLoader get() = viewModel.contentLoader
    private val actionMode get() = viewModel.actionMode
    private val remarks get() = viewModel.remarks
    private val footnotes get() = viewModel.footnotes

    internal fun onCommentariesInBibleTextSelectionChanged(
        event: BibleWindowUiEvent.CommentariesInBibleTextSelectionChanged,
    ) {
        // The comparison uses normalized preferences, so an event whose preferences normalize to
        // the stored value, with equal book sets, returns early and causes no reload.
        val normalized = event.preferences.normalized()
        if (
            normalized == commentaryInBibleTextPreferences &&
            event.customBookSets == commentaryCustomBookSets
        ) {
            return
        }
        commentaryInBibleTextPreferences = normalized
        commentaryCustomBookSets = event.customBookSets
        // With a blank module abbreviation the new settings are only stored; no content is
        // reloaded.
        if (store.stateFlow.value.moduleAbbreviation.isNotBlank()) {
            contentLoader.reloadContent()
        }
    }

    internal fun onCommentaryHyperlinkActivated(
        wordKey: BibleWordKey,
        hyperlink: CommentaryHyperlinkData?,
        scrollWordLocation: BibleScrollWordLocation? = null,
    ) {
        // Without hyperlink data the tap still highlights the word, so it gets visual feedback,
        // but no open request is created.
        if (hyperlink == null) {
            logger.log("Commentary hyperlink skipped: no data for $wordKey")
            store.highlightWord(wordKey, BibleContentWordKind.COMMENTARY_HYPERLINK, scrollWordLocation)
            return
        }
        val s = stateFlow.value
        val commentaryLoader = commentaryWindowLoader
        val appearance = syncedSettings.appearanceStyle
        // If the window loader, the appearance style or the active module is missing, the tap only
        // highlights the word.
        if (commentaryLoader == null || appearance == null || s.moduleAbbreviation.isBlank()) {
            store.highlightWord(wordKey, BibleContentWordKind.COMMENTARY_HYPERLINK, scrollWordLocation)
            return
        }
        val chapterVerse = currentChapterVerseOf(wordKey)
        val position = articlePosition(wordKey)
        store.highlightWord(wordKey, BibleContentWordKind.COMMENTARY_HYPERLINK, scrollWordLocation)
        remarks.clearRemarkEditorSyncApplyHold()
        // For-verse hyperlinks keep chapter 0 as 0 and use the mapped verse, falling back to the
        // raw one. For example, word verse 5 with a null mapped verse gives verse 5. A word verse
        // of 0 or less becomes verse 1.
        if (hyperlink.opensCommentariesForVerse()) {
            footnotes.closeFootnoteViewer()
            val currentPosition = s.currentReference.copy(
                chapterNumber = if (wordKey.chapterNumber == 0) 0 else chapterVerse.chapterNumber,
                verseNumber = if (wordKey.verseNumber > 0) {
                    chapterVerse.verseNumber ?: wordKey.verseNumber
                } else {
                    1
                },
                moduleAbbreviation = s.moduleAbbreviation,
            )
            // Each branch sets its own pending field and nulls the other two, so only one open
            // request from a tap is outstanding at a time.
            stateFlow.update {
                it.copy(
                    pendingOpenCommentaryForVerse = CommentaryForVerseRequest(
                        windowId = "",
                        bibleModuleAbbreviation = s.moduleAbbreviation,
                        reference = currentPosition,
                        moduleAbbreviationsOverride = hyperlink.forVerseModuleAbbreviations,
                    ),
                    pendingOpenInCommentaryWindow = null,
                    pendingOpenCommentaryArticleBalloon = null,
                )
            }
            return
        }
        // When the balloon rule says no, the article is routed to the commentary window instead.
        if (
            !BalloonUsage.shouldOpenCommentaryInBalloon(
                openingInBalloonCommentary = syncedSettings.openingInBalloonCommentary,
                hasCommentaryWindow = syncedSettings.hasCommentaryWindow,
                isBibleWindowMaximized = syncedSettings.isBibleWindowMaximized,
            )
        ) {
            footnotes.closeFootnoteViewer()
            stateFlow.update {
                it.copy(
                    pendingOpenInCommentaryWindow = PendingOpenInCommentaryWindow(
                        moduleAbbreviation = hyperlink.moduleAbbreviation,
                        reference = position,
                        hyperlink = hyperlink,
                    ),
                    pendingOpenCommentaryArticleBalloon = null,
                    pendingOpenCommentaryForVerse = null,
                )
            }
            return
        }
        // The balloon request additionally carries the word key and scroll location of the tapped
        // word.
        footnotes.closeFootnoteViewer()
        stateFlow.update {
            it.copy(
                pendingOpenCommentaryForVerse = null,
                pendingOpenInCommentaryWindow = null,
                pendingOpenCommentaryArticleBalloon = PendingOpenCommentaryArticleBalloon(
                    moduleAbbreviation = hyperlink.moduleAbbreviation,
                    reference = position,
                    hyperlink = hyperlink,
                    wordKey = wordKey,
                    scrollWordLocation = scrollWordLocation,
                ),
            )
        }
    }

    /**
     * Maps the word's chapter and verse to current-versification numbers, using the book number
     * from the native load reference of the current position. The chapter is coerced to at least
     * 1, so a chapter-0 word with verse 3 is looked up as chapter 1, verse 3.
     */
    private fun currentChapterVerseOf(wordKey: BibleWordKey): BibleChapterVerse {
        val s = stateFlow.value
        val loadRef = toNativeLoadReference(s.moduleAbbreviation, s.currentReference)
        return toCurrentChapterVerse(
            s.moduleAbbreviation,
            loadRef.bookNumber,
            wordKey.chapterNumber.coerceAtLeast(1),
            wordKey.verseNumber,
        )
    }

    /**
     * Chapter 0 is preserved, and other chapters come from the mapping. The verse number, however,
     * is the word key's raw verse, not the mapped one.
     */
    internal fun articlePosition(wordKey: BibleWordKey): BibleReference {
        val s = stateFlow.value
        val chapterVerse = currentChapterVerseOf(wordKey)
        return s.currentReference.copy(
            chapterNumber = if (wordKey.chapterNumber == 0) 0 else chapterVerse.chapterNumber,
            verseNumber = wordKey.verseNumber,
        )
    }

    /** Hyperlinks that open the commentaries for a verse never go through the balloon. */
    internal fun opensHyperlinkInBalloon(hyperlink: CommentaryHyperlinkData): Boolean =
        commentaryWindowLoader != null &&
            !hyperlink.opensCommentariesForVerse() &&
            BalloonUsage.shouldOpenCommentaryInBalloon(
                openingInBalloonCommentary = syncedSettings.openingInBalloonCommentary,
                hasCommentaryWindow = syncedSettings.hasCommentaryWindow,
                isBibleWindowMaximized = syncedSettings.isBibleWindowMaximized,
            )

    /** Loads the hyperlinked article for the balloon surface and returns it as readable plain text. */
    internal suspend fun loadHyperlinkedArticlePlainText(
        hyperlink: CommentaryHyperlinkData,
        wordKey: BibleWordKey,
    ): String {
        // Missing loader, missing appearance style, a blank module and a failed load all return an
        // empty string, so callers see nothing to read rather than an exception.
        val loader = commentaryWindowLoader ?: return ""
        val appearance = syncedSettings.appearanceStyle ?: return ""
        val s = stateFlow.value
        if (s.moduleAbbreviation.isBlank()) return ""
        // The request uses the balloon surface and current-verse mode. Any failure is logged and
        // turned into null, which leads to the empty-string return.
        val loaded = runCatching {
            loader.load(
                request = CommentaryWindowRequest(
                    moduleAbbreviation = hyperlink.moduleAbbreviation,
                    bibleModuleAbbreviation = s.moduleAbbreviation,
                    reference = articlePosition(wordKey),
                    showMode = CommentaryShowMode.CURRENT_VERSE,
                    hyperlink = hyperlink,
                    surface = ModuleHtmlDisplaySurface.BALLOON,
                ),
                appearanceStyle = appearance,
                false,
            )
        }.onFailure { error ->
            logger.log("Bible TTS commentary article load failed for ${hyperlink.moduleAbbreviation}: ${error.message.orEmpty()}")
        }.getOrNull() ?: return ""
        // The article HTML is reduced to readable plain text and trimmed of surrounding
        // whitespace.
        return loaded.documentHtml.htmlToReadablePlainText().trim()
    }

    internal fun commentaryHyperlinksLoaderFor(
        moduleAbbreviation: String,
        bookNumber: Int,
        loadShownFeatures: BibleShownFeatures,
    ): BibleChapterCommentaryHyperlinksLoader? {
        // Returns null when no in-text loader exists or the shown features hide commentary
        // hyperlinks.
        val commentariesLoader = commentariesInBibleTextLoader ?: return null
        if (!loadShownFeatures.showCommentaryHyperlinks) return null
        // The profile is built once from defaults plus the current preferences and book sets. A
        // later selection change does not alter an already returned loader; it needs a new call.
        val profile = ProfilePrefs.DEFAULT.copy(
            bookSets = BookSetProfileContent.DEFAULT.copy(
                customBookSets = commentaryCustomBookSets,
            ),
            commentary = CommentaryProfileContent.DEFAULT.copy(
                inBibleText = commentaryInBibleTextPreferences,
            ),
        )
        // A failed chapter load is logged and yields CommentariesInBibleTextChapter.EMPTY, so
        // callers receive a chapter value without hyperlinks instead of an error.
        return object : BibleChapterCommentaryHyperlinksLoader {
            override suspend fun load(
                chapterNumber: Int,
                verseNumbers: Collection<Int>,
            ): CommentariesInBibleTextChapter = runCatching {
                commentariesLoader.loadChapter(
                    bibleModuleAbbreviation = moduleAbbreviation,
                    nativeBookNumber = bookNumber,
                    nativeChapterNumber = chapterNumber,
                    nativeVerseNumbers = verseNumbers,
                    profilePrefs = profile,
                    showFootnotes = loadShownFeatures.showFootnotes,
                )
            }.onFailure { error ->
                logger.log("In-text commentary hyperlinks load failed for $moduleAbbreviation/$bookNumber/$chapterNumber: ${error.message.orEmpty()}")
            }.getOrDefault(CommentariesInBibleTextChapter.EMPTY)
        }
    }

    /**
     * Acts only when exactly one item is selected and it resolves to a single verse with a
     * non-null verse number; otherwise it returns without leaving action mode.
     */
    internal fun openCommentaryForVerseFromActionMode() {
        val s = stateFlow.value
        val mode = s.actionMode
        if (mode.selectedItemCount != 1) return
        val sel = mode.verseSelection.selectedVerses().singleOrNull() ?: return
        val positionVerseNumber = sel.verseNumber ?: return
        // Maps the selected chapter and verse using the current reference's book number; if the
        // mapped verse is null, the selection's own verse is used.
        val currentSel = toCurrentChapterVerse(
            s.moduleAbbreviation,
            s.currentReference.bookNumber,
            sel.chapterNumber,
            positionVerseNumber,
        )
        openCommentaryForVerse(
            currentSel.chapterNumber,
            currentSel.verseNumber ?: positionVerseNumber,
        )
        // Action mode is exited after the request, including when openCommentaryForVerse returned
        // early because no module was active.
        actionMode.performExitActionMode(false)
    }

    /**
     * Unlike the hyperlink path, this sets only the for-verse request and leaves the other pending
     * fields and module override untouched.
     */
    private fun openCommentaryForVerse(chapterNumber: Int, verseNumber: Int) {
        val s = stateFlow.value
        if (s.moduleAbbreviation.isBlank()) return
        val position = BibleReference(
            bookNumber = s.currentReference.bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            moduleAbbreviation = s.moduleAbbreviation,
        )
        stateFlow.update {
            it.copy(
                pendingOpenCommentaryForVerse = CommentaryForVerseRequest(
                    windowId = "",
                    bibleModuleAbbreviation = s.moduleAbbreviation,
                    reference = position,
                ),
            )
        }
    }

    /**
     * Each clear method nulls only its own pending field, leaving the other requests as they are.
     */
    fun clearPendingOpenCommentaryForVerse() {
        stateFlow.update {
            it.copy(pendingOpenCommentaryForVerse = null)
        }
    }

    /**
     * Resets the commentary-window request once it has been handled.
     */
    fun clearPendingOpenInCommentaryWindow() {
        stateFlow.update {
            it.copy(pendingOpenInCommentaryWindow = null)
        }
    }

    /**
     * Resets the balloon request once it has been handled.
     */
    fun clearPendingOpenCommentaryArticleBalloon() {
        stateFlow.update {
            it.copy(pendingOpenCommentaryArticleBalloon = null)
        }
    }
}
