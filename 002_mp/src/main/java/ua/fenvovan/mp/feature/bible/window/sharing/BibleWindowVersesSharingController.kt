/*
 * Turns the current verse selection in a Bible window into clipboard text, shared text or a module
 * defect report, and keeps the verse-sharing preferences in step with the window state. Each
 * output path reads the selection from the store's state flow and builds a BibleVersesInfo through
 * gatherSelectedVersesInfo. The result then goes to Clipboard or TextShare. Dialog callbacks write
 * preferences into the synced settings and also stage them in pending fields on the state, which
 * stay set until clearPendingVersesSharingPersistence runs. Subject and report template strings
 * sit in mutable fields that the sync handlers overwrite from UI events.
 */
package ua.fenvovan.mp.feature.bible.window.sharing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfo
import ua.fenvovan.mp.domain.bible.sharing.GatherSelectedVersesUseCase
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogMode
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.actionmode.BibleWindowActionModeController

class BibleWindowVersesSharingController(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
    private val gatherSelectedVersesUseCase: GatherSelectedVersesUseCase,
    private val clipboard: Clipboard,
    private val textShare: TextShare,
    private val toCurrentChapterVerse: (String, Int, Int, Int) -> BibleChapterVerse?,
) {
    /**
     * This is the store's own flow, so each update here is seen by every reader of the store.
     */
    private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow

    /**
     * Stays empty until a SyncShareVersesSubject event arrives, and shareSelectedVerses sends it
     * as the subject as it stands.
     */
    internal var shareVersesSubject = ""
    /**
     * English fallback, replaced once syncReportDefectSubject runs.
     */
    internal var reportDefectSubject = "Reporting defect in module"

    /**
     * English fallback template with placeholders:
     * - %1$s: short reference of the selected verses
     * - %2$s: verse text with references
     */
    internal var reportDefectMessageTemplate =
        "%1\$s\n\n[--- Put a comment here for the module defect, English or Russian only please! ---]\n\n%2\$s"

    /**
     * Read through the view model on each access rather than captured once at construction.
     */
    private val actionMode: BibleWindowActionModeController
        get() = viewModel.actionMode

    internal fun syncVersesSharingPreferences(event: BibleWindowUiEvent.SyncVersesSharingPreferences) {
        syncedSettings.versesSharingPreferences = event.preferences
    }

    internal fun syncShareVersesSubject(event: BibleWindowUiEvent.SyncShareVersesSubject) {
        shareVersesSubject = event.subject
    }

    internal fun syncReportDefectSubject(event: BibleWindowUiEvent.SyncReportDefectSubject) {
        reportDefectSubject = event.subject
    }

    internal fun syncReportDefectMessage(event: BibleWindowUiEvent.SyncReportDefectMessage) {
        reportDefectMessageTemplate = event.message
    }

    internal fun onVersesSharingPreferencesChanged(
        preferences: VersesSharingPreferences,
        expandedGroups: List<VersesSharingSettingsGroup>,
    ) {
        // A null open mode means no dialog is showing, so a callback that arrives after dismissal
        // changes nothing.
        val mode = stateFlow.value.versesSharingOpenMode
        if (mode == null) return
        val action = mode.toAction()
        syncedSettings.versesSharingPreferences = preferences
        // Stages preferences, action and expanded groups for persistence, but leaves
        // versesSharingOpenMode set, so the dialog stays open.
        stateFlow.update {
            it.copy(
                pendingVersesSharingPersistence = preferences,
                pendingVersesSharingAction = action,
                pendingVersesSharingExpandedGroups = expandedGroups,
            )
        }
        syncSelectionModeFromSharingPreferences(preferences, action)
    }

    internal fun dismissVersesSharingDialog() {
        stateFlow.update {
            it.copy(
                versesSharingOpenMode = null,
            )
        }
    }

    internal fun onVersesSharingDialogPrimaryAction(preferences: VersesSharingPreferences) {
        // Same null guard as onVersesSharingPreferencesChanged, but this path also closes the
        // dialog in the same update.
        val mode = stateFlow.value.versesSharingOpenMode
        if (mode == null) return
        val action = mode.toAction()
        syncedSettings.versesSharingPreferences = preferences
        // Settings come from the preferences just confirmed, so the copy or share below uses them,
        // not older stored values.
        val settings = preferences.activeSettings(action)
        stateFlow.update {
            it.copy(
                versesSharingOpenMode = null,
                pendingVersesSharingPersistence = preferences,
                pendingVersesSharingAction = action,
            )
        }
        syncSelectionModeFromSharingPreferences(preferences, action)
        // SETTINGS mode copies exactly as COPY does, and only SHARE sends text out through
        // TextShare.
        when (mode) {
            VersesSharingDialogMode.COPY,
            VersesSharingDialogMode.SETTINGS,
            -> copySelectedVerses(settings)
            VersesSharingDialogMode.SHARE -> shareSelectedVerses(settings)
        }

        // Runs even when nothing was gathered, because copySelectedVerses and shareSelectedVerses
        // return quietly in that case.
        exitActionModeAfterCopyOrShare()
    }

    /**
     * Closes the action mode after a copy/share action and cancels the "individual words"
     * selection if that is requested.
     */
    internal fun exitActionModeAfterCopyOrShare() {
        // Action mode is exited first, and only then is the individual-words selection cancelled
        // for the copy stage.
        actionMode.exitActionMode()
        actionMode.cancelIndividualWordsSelectionIfRequested(STAGE_COPY)
    }

    /**
     * Keeps "cancel individual words selection mode after usage" in sync between the Verses
     * Sharing preferences and the Selection mode preferences.
     */
    private fun syncSelectionModeFromSharingPreferences(
        preferences: VersesSharingPreferences,
        action: VersesSharingAction,
    ) {
        val cancelAfterUsage = preferences.activeSettings(action).cancelIndividualWordsSelectionModeAfterUsage
        // When the flag already matches, this returns early, so no state update and no
        // selection-mode persistence is staged.
        if (cancelAfterUsage == syncedSettings.selectionModePreferences.cancelIndividualWordsSelectionModeAfterUsage) {
            return
        }

        val merged = syncedSettings.selectionModePreferences.copy(
            cancelIndividualWordsSelectionModeAfterUsage = cancelAfterUsage,
        )
        syncedSettings.selectionModePreferences = merged
        // selectIndividualWords is copied from the merged preferences, whose only changed field is
        // the cancel-after-usage flag.
        stateFlow.update { current ->
            current.copy(
                selectIndividualWords = merged.selectIndividualWords,
                pendingSelectionModePersistence = merged,
            )
        }
    }

    internal fun clearPendingVersesSharingPersistence() {
        // All three pending fields are cleared together, so a reader never sees preferences
        // without their action.
        stateFlow.update {
            it.copy(
                pendingVersesSharingPersistence = null,
                pendingVersesSharingAction = null,
                pendingVersesSharingExpandedGroups = null,
            )
        }
    }

    internal fun copySelectedVersesReference() {
        val current = stateFlow.value
        // Only acts while action mode is active and in its SELECT submode.
        if (!current.actionMode.active || current.actionMode.submode != BibleActionModeSubmode.SELECT) {
            return
        }

        val selectedInfo = gatherSelectedVersesInfo(syncedSettings.versesSharingPreferences.activeSettings(VersesSharingAction.COPY))
        // The configured-style reference is trimmed, and a null or blank value falls back to the
        // trimmed selection summary. When both are blank the method returns without touching the
        // clipboard. For example, a blank reference with summary "John 3:16 " copies "John 3:16".
        val reference = selectedInfo
            ?.referenceInConfiguredStyle
            ?.trim()
            .orEmpty()
            .ifBlank { current.actionMode.selectionSummary.trim() }
            .ifBlank { return }
        clipboard.copyText(reference)
    }

    internal fun copySelectedVerses(
        settings: VersesSharingSettings = syncedSettings.versesSharingPreferences.activeSettings(VersesSharingAction.COPY),
    ) {
        // Returns without copying when there is no selection.
        val versesInfo = gatherSelectedVersesInfo(settings) ?: return
        copyFromVersesInfo(versesInfo, settings)
    }

    internal fun shareSelectedVerses(
        settings: VersesSharingSettings = syncedSettings.versesSharingPreferences.activeSettings(VersesSharingAction.SHARE),
    ) {
        // With autoCopyVerses on, the same share settings are also copied first, so the selection
        // is gathered twice.
        if (settings.autoCopyVerses) {
            copySelectedVerses(settings)
        }
        val versesInfo = gatherSelectedVersesInfo(settings) ?: return
        textShare.shareText(
            text = versesInfo.plainTextWithReferenceInConfiguredStyle,
            subject = shareVersesSubject,
        )
    }

    internal fun reportModuleDefect() {
        val current = stateFlow.value
        if (!current.actionMode.verseSelection.hasSelection()) {
            return
        }
        // A defect report always uses the SHARE settings.
        val settings = syncedSettings.versesSharingPreferences.activeSettings(VersesSharingAction.SHARE)
        val versesInfo = gatherSelectedVersesInfo(settings) ?: return
        // Plain literal replacement, not String.format, so other percent signs in a synced
        // template pass through unchanged, and a missing placeholder just drops that part.
        val report = reportDefectMessageTemplate
            .replace("%1\$s", versesInfo.shortReference)
            .replace("%2\$s", versesInfo.plainTextWithReferenceInConfiguredStyle)
        textShare.shareText(
            text = report,
            subject = reportDefectSubject,
        )
        // Unlike the dialog's primary action, this also clears the open dialog mode itself before
        // leaving action mode.
        dismissVersesSharingDialog()
        exitActionModeAfterCopyOrShare()
    }

    private fun copyFromVersesInfo(
        versesInfo: BibleVersesInfo,
        settings: VersesSharingSettings,
    ) {
        // The processor gets a one-element list holding this selection.
        val copyText = VersesSharingCopyTextProcessor.prepareCopyText(
            listOf(versesInfo),
            settings,
        )
        // Both a plain-text and an HTML form are put on the clipboard.
        clipboard.copyText(copyText.plainText, copyText.htmlText)
    }

    /**
     * Uses the preview variant of the settings and falls back to the plain text when the
     * referenced text is blank. It returns an empty string when nothing is selected.
     */
    fun sharePreviewText(settings: VersesSharingSettings): String {
        val versesInfo = gatherSelectedVersesInfo(settings.forCopyShareDialogPreview())
        val text = versesInfo?.let {
            it.plainTextWithReferenceInConfiguredStyle.ifBlank { it.plainText }
        }.orEmpty()
        return text
    }

    internal fun gatherSelectedVersesInfo(settings: VersesSharingSettings): BibleVersesInfo? {
        val current = stateFlow.value
        if (!current.actionMode.verseSelection.hasSelection()) {
            return null
        }

        // The book number comes from the current reference, and verses are placed in chapters
        // through the callback below.
        val bookNumber = current.currentReference.bookNumber
        val moduleAbbreviation = current.moduleAbbreviation
        // Falls back to the full book title when no abbreviation is available.
        val bookAbbreviation = current.bookAbbreviation.ifBlank { current.bookTitle }
        // The callback adds the current module abbreviation to the injected mapper. When the
        // mapper returns null it keeps the verse's own numbers, so chapter 3, verse 16 becomes
        // BibleChapterVerse(3, 16).
        return gatherSelectedVersesUseCase.gather(
            bookNumber = bookNumber,
            bookAbbreviation = bookAbbreviation,
            bookTitle = current.bookTitle,
            moduleAbbreviation = moduleAbbreviation,
            chapterContents = current.chapterContents,
            verseSelection = current.actionMode.verseSelection,
            selectingIndividualWords = current.actionMode.selectingIndividualWords,
            settings = settings,
            toCurrentChapterVerse = { verseBookNumber, chapterNumber, verseNumber ->
                toCurrentChapterVerse(moduleAbbreviation, verseBookNumber, chapterNumber, verseNumber)
                    ?: BibleChapterVerse(chapterNumber, verseNumber)
            },
        )
    }

    private companion object {
        /**
         * Passed for copy, share and defect-report exits alike.
         */
        private const val STAGE_COPY = "copy"
    }
}
