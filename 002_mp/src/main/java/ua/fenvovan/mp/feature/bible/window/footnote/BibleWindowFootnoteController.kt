/*
 * Turns taps on footnote markers, and on links inside footnotes, into changes to the shared
 * BibleWindowState held in the store's MutableStateFlow. A marker tap does one of two things. It
 * can fill footnoteViewer with the marker's HTML for the in-balloon viewer. Or it closes any
 * viewer and queues a PendingOpenInCommentaryWindow whose reference is remapped through the two
 * injected conversion functions. Footnote links are not followed here; they are recorded in
 * pending fields that the matching clear methods reset to null.
 */
package ua.fenvovan.mp.feature.bible.window.footnote

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.bible.BalloonUsage
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.FootnoteCommentaryHyperlink
import ua.fenvovan.mp.feature.bible.window.PendingOpenInCommentaryWindow

/**
 * Reads settings and loaded chapter content, and writes only through stateFlow.update, so each
 * change is applied as one atomic copy of the state.
 */
internal class BibleWindowFootnoteController(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,

    private val viewModel: BibleWindowViewModel,
    private val toNativeLoadReference: (moduleAbbreviation: String, reference: BibleReference) -> BibleReferenceNative,
    private val toCurrentChapterVerse: (
        moduleAbbreviation: String,
        nativeBookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ) -> BibleChapterVerse,
) {
    /**
     * This is the store's own flow object, so every update made here is visible to anything else
     * reading the store.
     */
    private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow

    /**
     * Both getters read through viewModel on every access instead of caching the helper.
     */
    private val crossReferences get() = viewModel.crossReferences
    private val remarks get() = viewModel.remarks

    internal fun openFootnoteViewer(
        wordKey: BibleWordKey,
        highlightPlainTextRange: IntRange? = null,
        markerContent: String? = null,
        footnoteMarkerText: String = "",
        scrollWordLocation: BibleScrollWordLocation? = null,
    ) {
        // Footnotes open either in the in-balloon viewer or, when the balloon
        // is not used (setting off or window maximized), in a commentary window.
        val useInBalloonViewer = BalloonUsage.shouldOpenFootnoteInBalloon(
            openingInBalloonFootnote = syncedSettings.openingInBalloonFootnote,
            isBibleWindowMaximized = syncedSettings.isBibleWindowMaximized,
        )

        if (!useInBalloonViewer) {
            val snapshot = stateFlow.value
            // Scans every block of every loaded chapter for the first word with this key that is a
            // footnote marker. It yields null when the chapter is not loaded, so the later
            // fallbacks use the key's own verse and an empty marker text.
            val footnoteWord = snapshot.chapterContents
                .asSequence()
                .flatMap { it.blocks.asSequence() }
                .flatMap { it.words.asSequence() }
                .firstOrNull { it.key == wordKey && it.kind == BibleContentWordKind.FOOTNOTE_MARKER }
            // A caller-supplied marker wins once trimmed; for example " b " becomes "b", while ""
            // or whitespace falls back to the found word's text.
            val explicitMarker = footnoteMarkerText.trim()
            val effectiveMarkerText =
                if (explicitMarker.isNotBlank()) explicitMarker else footnoteWord?.text.orEmpty()
            val effectiveChapterNumber = wordKey.chapterNumber
            val effectiveVerseNumber =
                footnoteWord?.footnoteLookupVerseNumber ?: wordKey.verseNumber
            // Only the book number of this native reference is used below.
            val nativeLoadReference = toNativeLoadReference(
                snapshot.moduleAbbreviation,
                snapshot.currentReference,
            )
            val translatedCurrentChapterVerse = toCurrentChapterVerse(
                snapshot.moduleAbbreviation,
                nativeLoadReference.bookNumber,
                effectiveChapterNumber.coerceAtLeast(1),
                effectiveVerseNumber,
            )
            val secondaryModuleReference = snapshot.currentReference.copy(
                chapterNumber = if (effectiveChapterNumber == 0) 0 else translatedCurrentChapterVerse.chapterNumber,
                verseNumber = effectiveVerseNumber,
            )
            val openRequest = PendingOpenInCommentaryWindow(
                moduleAbbreviation = snapshot.moduleAbbreviation,
                reference = secondaryModuleReference,
                tappedFootnoteMarker = effectiveMarkerText.takeIf(String::isNotBlank),
            )
            store.highlightWord(
                wordKey = wordKey,
                wordKind = BibleContentWordKind.FOOTNOTE_MARKER,
                scrollWordLocation = scrollWordLocation,
            )
            // Order matters here. The remark sync hold is dropped and any open viewer closed,
            // which also cancels the cross-reference balloon job. Only then do a single update
            // remove the remark editor and queue the open request.
            remarks.clearRemarkEditorSyncApplyHold()
            closeFootnoteViewer()
            stateFlow.update { current ->
                current.copy(
                    remarkEditor = null,
                    pendingOpenInCommentaryWindow = openRequest,
                )
            }
            return
        }

        // Supplied HTML is used unless blank; otherwise it is looked up in the loaded chapters,
        // and a missing marker gives an empty string.
        val footnoteHtml = markerContent?.takeIf(String::isNotBlank)
            ?: BibleChapterContent.markerContentFor(
                stateFlow.value.chapterContents,
                wordKey = wordKey,
                wordKind = BibleContentWordKind.FOOTNOTE_MARKER,
            ).orEmpty()

        store.highlightWord(
            wordKey = wordKey,
            wordKind = BibleContentWordKind.FOOTNOTE_MARKER,
            scrollWordLocation = scrollWordLocation,
        )
        remarks.clearRemarkEditorSyncApplyHold()
        stateFlow.update { current ->
            current.copy(
                remarkEditor = null,
                footnoteViewer = BibleFootnoteViewerState(
                    wordKey = wordKey,
                    html = footnoteHtml,
                    highlightPlainTextRange = highlightPlainTextRange,
                    scrollWordLocation = scrollWordLocation,
                ),
                pendingStudyArticleBalloonEvictionGeneration =
                    current.pendingStudyArticleBalloonEvictionGeneration + 1L,
            )
        }
    }

    internal fun closeFootnoteViewer() {
        // The balloon job is cancelled before the state change so it cannot act on a viewer that
        // is already gone.
        crossReferences.crossReferencesBalloonJob?.cancel()
        crossReferences.crossReferencesBalloonJob = null
        stateFlow.update {
            // Returning the same state when no viewer is open leaves the flow's value unchanged,
            // so no new state is emitted.
            if (it.footnoteViewer == null) {
                it
            } else {
                it.copy(footnoteViewer = null)
            }
        }
    }

    /**
     * Unlike the commentary and dictionary links, a Bible link leaves the footnote viewer open.
     */
    internal fun onFootnoteBibleHyperlinkActivated(reference: BibleReference) {
        stateFlow.update {
            it.copy(pendingFootnoteBibleHyperlinkActivation = reference)
        }
    }

    internal fun onFootnoteCommentaryHyperlinkActivated(
        moduleAbbreviation: String?,
        reference: BibleReference,
    ) {
        // The viewer is closed first, so the queued commentary link is never set while the
        // footnote still shows.
        closeFootnoteViewer()
        stateFlow.update {
            it.copy(
                pendingFootnoteCommentaryHyperlinkActivation = FootnoteCommentaryHyperlink(
                    moduleAbbreviation = moduleAbbreviation,
                    reference = reference,
                ),
            )
        }
    }

    internal fun onFootnoteDictionaryHyperlinkActivated(topic: String) {
        // Same close-then-queue order as the commentary link; the topic is stored as given.
        closeFootnoteViewer()
        stateFlow.update {
            it.copy(pendingFootnoteDictionaryHyperlinkActivation = topic)
        }
    }

    /**
     * Each clear method resets only its own pending field, so activations of other kinds stay
     * queued.
     */
    fun clearPendingFootnoteBibleHyperlinkActivation() {
        stateFlow.update {
            it.copy(pendingFootnoteBibleHyperlinkActivation = null)
        }
    }

    fun clearPendingFootnoteCommentaryHyperlinkActivation() {
        stateFlow.update {
            it.copy(pendingFootnoteCommentaryHyperlinkActivation = null)
        }
    }

    fun clearPendingFootnoteDictionaryHyperlinkActivation() {
        stateFlow.update {
            it.copy(pendingFootnoteDictionaryHyperlinkActivation = null)
        }
    }

    /**
     * Does exactly what closeFootnoteViewer does, including cancelling the balloon job.
     */
    fun closeFootnoteViewerForNavigation() {
        closeFootnoteViewer()
    }
}
