/*
 * Routes word activations in a Bible window to the matching handler: footnotes, commentary links,
 * verse-number cross-references, annotations, Bible hyperlinks, cross-references and dictionary
 * lookup, checked in a fixed order where the first match returns. An activation that no branch
 * handles is highlighted, except for rubbing and circular gestures. The class also copies tap,
 * word-action, dictionary and window settings from UI events into the synced settings, and holds
 * the tap options that the dictionary flow consults. Activations are ignored entirely while action
 * mode is active.
 */
package ua.fenvovan.mp.feature.bible.window.word

import kotlinx.coroutines.flow.MutableStateFlow
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.dictionary.topicForExactDictionaryLoad
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryProfileContent
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.actionmode.BibleWindowActionModeController
import ua.fenvovan.mp.feature.bible.window.annotation.BibleWindowAnnotationController
import ua.fenvovan.mp.feature.bible.window.commentary.BibleWindowCommentaryController
import ua.fenvovan.mp.feature.bible.window.crossreference.BibleWindowCrossReferenceController
import ua.fenvovan.mp.feature.bible.window.dictionary.BibleWindowDictionaryLookupController
import ua.fenvovan.mp.feature.bible.window.footnote.BibleWindowFootnoteController
import ua.fenvovan.mp.feature.bible.window.subheading.BibleWindowSubheadingController

class BibleWindowWordActivationController(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
    private val logger: Logger,
    private val clipboard: Clipboard,
) {
    private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow
    /**
     * These tap options are replaced only by syncBibleTapAndWordActions; until then the defaults
     * set here apply.
     */
    private var bibleWindowTapAction = BibleWindowTapAction.SCROLL_HYPERLINK_ON_DOUBLE_TAP
    private var scrollByTapOffWhenStrongNumbersShown = true
    private var copyingTappedWordToClipboard = false

    private val crossReferences: BibleWindowCrossReferenceController
        get() = viewModel.crossReferences

    private val annotations: BibleWindowAnnotationController
        get() = viewModel.annotations

    private val commentaries: BibleWindowCommentaryController
        get() = viewModel.commentaries

    private val subheadings: BibleWindowSubheadingController
        get() = viewModel.subheadings

    private val dictionaryLookup: BibleWindowDictionaryLookupController
        get() = viewModel.dictionaryLookup

    private val actionMode: BibleWindowActionModeController
        get() = viewModel.actionMode

    private val footnotes: BibleWindowFootnoteController
        get() = viewModel.footnotes

    internal fun onWordActivated(event: BibleWindowUiEvent.WordActivated) {
        // While action mode is active, activations are ignored entirely, so a tap can never open a
        // viewer and change the selection in the same step.
        if (stateFlow.value.actionMode.active) {
            return
        }
        // Footnote markers open the viewer only on a tap or double tap and only while footnotes
        // are shown; otherwise the event falls through to later branches.
        if (event.wordKind == BibleContentWordKind.FOOTNOTE_MARKER &&
            (
                event.activationType == BibleContentWordActivationType.TAP ||
                    event.activationType == BibleContentWordActivationType.DOUBLE_TAP
            ) &&
            stateFlow.value.appliedShownFeatures.showFootnotes
        ) {
            footnotes.openFootnoteViewer(
                wordKey = event.wordKey,
                markerContent = event.markerContent,
                footnoteMarkerText = event.wordText,
                scrollWordLocation = event.scrollWordLocation,
            )
            return
        }
        if (event.wordKind == BibleContentWordKind.COMMENTARY_HYPERLINK &&
            (
                event.activationType == BibleContentWordActivationType.TAP ||
                    event.activationType == BibleContentWordActivationType.DOUBLE_TAP
            )
        ) {
            // With commentary links hidden the word is only highlighted, and no commentary is
            // opened.
            if (!stateFlow.value.appliedShownFeatures.showCommentaryHyperlinks) {
                store.highlight(event)
                return
            }
            commentaries.onCommentaryHyperlinkActivated(
                wordKey = event.wordKey,
                hyperlink = event.commentaryHyperlink,
                scrollWordLocation = event.scrollWordLocation,
            )
            return
        }
        // A verse number opens its cross-references for any activation type, after being
        // highlighted.
        if (event.wordKind == BibleContentWordKind.VERSE_NUMBER) {
            store.highlight(event)
            crossReferences.openCrossReferencesForVerseFromNativeWordKey(event.wordKey)
            return
        }
        if (
            event.wordKind == BibleContentWordKind.ANNOTATION_COMMENT_LINK &&
            (
                event.activationType == BibleContentWordActivationType.TAP ||
                    event.activationType == BibleContentWordActivationType.DOUBLE_TAP
            )
        ) {
            // Only links whose target starts with "B:", in any case and after trimming, are
            // treated as Bible hyperlinks; other annotation comment links fall through to the
            // annotation branch below.
            val isDirectBibleHref = event.markerContent?.trim()?.startsWith("B:", ignoreCase = true) == true
            if (isDirectBibleHref) {
                annotations.onAnnotationCommentLinkBibleHyperlinkActivated(
                    wordKey = event.wordKey,
                    markerContent = event.markerContent,
                    scrollWordLocation = event.scrollWordLocation,
                )
                return
            }
        }
        if (event.wordKind == BibleContentWordKind.ANNOTATION_CATEGORY || event.wordKind == BibleContentWordKind.ANNOTATION_COMMENT) {
            // Annotation words need a non-blank id; with a blank id the event continues to the
            // later branches.
            val annotationId = event.markerContent?.trim().orEmpty()
            if (annotationId.isNotEmpty()) {
                store.highlight(event)
                annotations.openAnnotationsForVerse(annotationId, null)
                return
            }
        }
        if (event.wordKind == BibleContentWordKind.CROSS_REFERENCE &&
            (
                event.activationType == BibleContentWordActivationType.TAP ||
                    event.activationType == BibleContentWordActivationType.DOUBLE_TAP
            )
        ) {
            val isDirectBibleHref = event.markerContent?.trim()?.startsWith("B:", ignoreCase = true) == true
            // Word numbers of 10 000 and above count as inline cross-reference words here, and
            // they skip the direct hyperlink path even with a "B:" target.
            val isInlineCrossReferenceWord = event.wordKey.wordNumber >= 10_000
            if (isDirectBibleHref && !isInlineCrossReferenceWord) {
                subheadings.onSubheadingBibleHyperlinkActivated(
                    wordKey = event.wordKey,
                    markerContent = event.markerContent,
                    scrollWordLocation = event.scrollWordLocation,
                )
                return
            }
            // With cross-references hidden the tap only highlights the word, and the log line
            // records why.
            if (!stateFlow.value.appliedShownFeatures.showCrossReferences) {
                logger.log("CR activation ignored: showCrossReferences is off")
                store.highlight(event)
                return
            }
            crossReferences.onCrossReferenceActivated(
                wordKey = event.wordKey,
                markerContent = event.markerContent,
                scrollWordLocation = event.scrollWordLocation,
            )
            return
        }
        // The dictionary controller reports whether it took the event; if it did, no highlight is
        // added here.
        if (dictionaryLookup.tryActivateWordDictionaryLookup(event)) {
            return
        }
        // Rubbing and circular gestures that nothing handled leave no highlight; every other
        // unhandled activation highlights the word.
        if (event.activationType != BibleContentWordActivationType.HORIZONTAL_RUBBING &&
            event.activationType != BibleContentWordActivationType.CIRCULAR_MOVEMENT
        ) {
            store.highlight(event)
        }
    }

    /**
     * Replaces all tap and word-action options at once from the event; nothing is derived or
     * merged.
     */
    internal fun syncBibleTapAndWordActions(event: BibleWindowUiEvent.SyncBibleTapAndWordActions) {
        bibleWindowTapAction = event.tapAction
        scrollByTapOffWhenStrongNumbersShown = event.scrollByTapOffWhenStrongNumbersShown
        syncedSettings.bibleWordActions = event.wordActions
        syncedSettings.currentDictionaryAbbreviation = event.currentDictionaryAbbreviation
        syncedSettings.preferredDictionariesByLanguage = event.preferredDictionariesByLanguage
        copyingTappedWordToClipboard = event.copyingTappedWordToClipboard
    }

    internal fun syncBalloonUsage(event: BibleWindowUiEvent.SyncBalloonUsage) {
        syncedSettings.openingInBalloonFootnote = event.openingInBalloonFootnote
        syncedSettings.openingInBalloonCommentary = event.openingInBalloonCommentary
        // The old maximized flag is read before it is overwritten so the transition can be
        // detected below.
        val wasMaximized = syncedSettings.isBibleWindowMaximized
        syncedSettings.isBibleWindowMaximized = event.isBibleWindowMaximized
        syncedSettings.hasCommentaryWindow = event.hasCommentaryWindow
        syncedSettings.hasShownDictionaryWindow = event.hasShownDictionaryWindow
        syncedSettings.hasShownLexiconWindow = event.hasShownLexiconWindow
        syncedSettings.shownDictionaryWindowCount = event.shownDictionaryWindowCount
        syncedSettings.firstShownDictionaryStrongLexiconMode =
            event.firstShownDictionaryStrongLexiconMode
        syncedSettings.firstShownDictionaryModuleAbbreviation =
            event.firstShownDictionaryModuleAbbreviation
        syncedSettings.firstShownLexiconModuleAbbreviation =
            event.firstShownLexiconModuleAbbreviation
        // Action mode is exited only when the window becomes maximized during this sync, not when
        // it was already maximized.
        if (event.isBibleWindowMaximized && !wasMaximized && stateFlow.value.actionMode.active) {
            actionMode.exitActionMode()
        }
    }

    /**
     * Because && binds tighter than ||, the result is true only without a forced action, and then
     * either for the all-dictionaries action or for a second tap on the same word when repeated
     * taps have a special action.
     */
    internal fun isRepeatedDictionaryTap(
        event: BibleWindowUiEvent.WordActivated,
        action: BibleWordAction,
        forcedAction: BibleWordAction?,
    ): Boolean = forcedAction == null &&
        (
            action == BibleWordAction.ALL_DICTIONARIES_AND_STRONG_LEXICONS ||
                syncedSettings.bibleWordActions.repeatedWordTapHavingSpecialAction &&
                    dictionaryLookup.previousDictionaryWordKey == event.wordKey
            )

    internal fun copyActivatedLookupTextIfConfigured(
        event: BibleWindowUiEvent.WordActivated,
        forcedAction: BibleWordAction?,
    ) {
        // A forced action never copies the tapped word to the clipboard.
        if (forcedAction != null) return
        val rawTappedWord =
            if (event.wordKind == BibleContentWordKind.STRONG_NUMBER || event.wordKind == BibleContentWordKind.INTERLINEAR_STRONG_NUMBER) {
                // For Strong numbers the non-blank topic is turned into the exact dictionary
                // topic; without one the visible word text is copied instead.
                event.strongNumberTopic?.takeIf { it.isNotBlank() }?.let { topicForExactDictionaryLoad(it) } ?: event.wordText
            } else {
                event.wordText
            }
        // The profile decides whether copying is on and what text to copy; a null result means
        // nothing is copied.
        val tappedWordForClipboard =
            DictionaryProfileContent.DEFAULT
                .copy(copyingTappedWordToClipboard = copyingTappedWordToClipboard)
                .activatedLookupTextForClipboard(rawTappedWord)
                ?: return
        // The copy settings for sharing verses are reused, so the copied word gets the same plain
        // and HTML processing as copied verses.
        val settings = syncedSettings.versesSharingPreferences.activeSettings(VersesSharingAction.COPY)
        val plainText = VersesSharingCopyTextProcessor.preparePlainTextForCopy(tappedWordForClipboard, settings)
        val htmlText = VersesSharingCopyTextProcessor.prepareHtmlTextForCopy(tappedWordForClipboard, settings)
        clipboard.copyText(plainText, htmlText = htmlText)
    }
}
