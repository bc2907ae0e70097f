/*
 * Runs action mode for one Bible window: it turns long presses, taps and painted word or verse
 * ranges into changes of the action-mode part of the window state, which lives in the store's
 * MutableStateFlow. It also sends toolbar buttons to sibling controllers, which it fetches from
 * the view model on each access. A long press starts action mode with a submode taken from the
 * finger-count mapping; when action mode is already active, the press switches submode or edits
 * the selection. Every selection change goes through updateActionModeSelection, which rebuilds the
 * summary text and count, and a selection that becomes empty exits action mode instead. If a
 * remark editor with unsaved changes is open, exiting or switching submode only records a pending
 * discard confirmation in state, and the real work is left to performExitActionMode or
 * applyActionModeSubmodeChange. Changes to finger submodes and selection mode are placed in
 * pending persistence fields, which the two clear methods at the end reset.
 */
package ua.fenvovan.mp.feature.bible.window.actionmode

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.diagnostics.agentDebugLog
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.selection.BibleSelectedVersesReferenceFormatter
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeFingerSubmodes
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeActions
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorConfirmation
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogMode
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.annotation.BibleWindowAnnotationController
import ua.fenvovan.mp.feature.bible.window.commentary.BibleWindowCommentaryController
import ua.fenvovan.mp.feature.bible.window.crossreference.BibleWindowCrossReferenceController
import ua.fenvovan.mp.feature.bible.window.find.BibleWindowFindInBookController
import ua.fenvovan.mp.feature.bible.window.loading.BibleWindowContentLoader
import ua.fenvovan.mp.feature.bible.window.markup.BibleWindowMarkupController
import ua.fenvovan.mp.feature.bible.window.markup.BibleWindowRemarkController
import ua.fenvovan.mp.feature.bible.window.request.BibleWindowRequestController
import ua.fenvovan.mp.feature.bible.window.sharing.BibleWindowVersesSharingController
import ua.fenvovan.mp.feature.bible.window.tts.BibleWindowTtsController
import ua.fenvovan.mp.feature.bible.window.tts.BibleWindowWordPronunciationController

/**
 * toCurrentChapterVerse is called only to build selection summaries, with the window's module and
 * current book number. toNativeLoadReference is called only to turn the current reading reference
 * into the chapter and verse used to look up selectable words when action mode starts in SELECT.
 */
class BibleWindowActionModeController(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
    private val logger: Logger,
    private val toCurrentChapterVerse: (
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ) -> BibleChapterVerse,
    private val toNativeLoadReference: (
        moduleAbbreviation: String,
        reference: BibleReference,
    ) -> BibleReferenceNative,
) {
    /**
     * This is the store's own flow object, not a copy, so every read and update here works on the
     * state the whole window shares.
     */
    private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow

    /**
     * Each controller getter reads from the view model on every access instead of keeping a
     * reference, so calls always go to whatever instance the view model holds at that moment.
     */
    private val crossReferences: BibleWindowCrossReferenceController
        get() = viewModel.crossReferences

    private val annotations: BibleWindowAnnotationController
        get() = viewModel.annotations

    private val commentaries: BibleWindowCommentaryController
        get() = viewModel.commentaries

    private val find: BibleWindowFindInBookController
        get() = viewModel.find

    private val contentLoader: BibleWindowContentLoader
        get() = viewModel.contentLoader

    private val markup: BibleWindowMarkupController
        get() = viewModel.markup

    private val remarks: BibleWindowRemarkController
        get() = viewModel.remarks

    private val sharing: BibleWindowVersesSharingController
        get() = viewModel.sharing

    private val requests: BibleWindowRequestController
        get() = viewModel.requests

    private val tts: BibleWindowTtsController
        get() = viewModel.tts

    private val wordPronunciation: BibleWindowWordPronunciationController
        get() = viewModel.wordPronunciation

    // State owned by this controller.
    internal var fingerSubmodes: BibleActionModeFingerSubmodes =
        BibleActionModeFingerSubmodes.DEFAULT

    /**
     * While this is true and action mode is inactive, a long press is passed to the
     * cross-reference controller and does not start action mode.
     */
    internal var userDefinedCrossReferencesEditorOpen: Boolean = false

    /**
     * Replaces the finger-to-submode mapping without touching pendingFingerSubmodePersistence. The
     * new mapping takes effect on the next long press or submode switch.
     */
    internal fun syncFingerSubmodes(event: BibleWindowUiEvent.SyncFingerSubmodes) {
        fingerSubmodes = event.fingerSubmodes
    }

    /**
     * Stores the preferences in synced settings and copies only selectIndividualWords into the
     * window state. An active action mode keeps its own selectingIndividualWords until
     * toggleSelectionMode runs.
     */
    internal fun syncSelectionModePreferences(
        event: BibleWindowUiEvent.SyncSelectionModePreferences,
    ) {
        syncedSettings.selectionModePreferences = event.preferences
        stateFlow.update {
            it.copy(selectIndividualWords = event.preferences.selectIndividualWords)
        }
    }

    internal fun syncUserDefinedCrossReferencesEditorOpen(
        event: BibleWindowUiEvent.SyncUserDefinedCrossReferencesEditorOpen,
    ) {
        userDefinedCrossReferencesEditorOpen = event.open
    }

    /**
     * A tap on a verse does nothing while action mode is inactive. In SELECT it only acts in verse
     * mode, and in TTS only while speech is stopped. In HIGHLIGHT, UNDERLINE and ERASE it applies
     * to every selectable word of the verse. Any other submode ignores verse taps.
     */
    internal fun applyActionModeVerseToggled(event: BibleWindowUiEvent.ActionModeVerseToggled) {
        val current = stateFlow.value
        if (!current.actionMode.active) return
        when (current.actionMode.submode) {
            BibleActionModeSubmode.SELECT -> {
                if (current.actionMode.selectingIndividualWords) return
                applyVerseSelectionToggle(event.verseKey)
            }

            BibleActionModeSubmode.TTS -> {
                if (current.isTtsSelectionEditable()) {
                    applyVerseSelectionToggle(event.verseKey)
                }
            }

            // Taps pass isToggling = true; the painting handlers below pass false for the same
            // markup calls.
            BibleActionModeSubmode.HIGHLIGHT -> {
                markup.applyMarkupToWords(
                    isToggling = true,
                    requestedColorIndexValue = markup.markupColorIndexValueFor(BibleActionModeSubmode.HIGHLIGHT),
                    wordKeys = markup.selectableWordKeysInVerse(
                        state = current,
                        verseKey = event.verseKey,
                    ),
                )
            }

            BibleActionModeSubmode.UNDERLINE -> {
                markup.applyMarkupToWords(
                    isToggling = true,
                    requestedColorIndexValue = markup.markupColorIndexValueFor(BibleActionModeSubmode.UNDERLINE),
                    wordKeys = markup.selectableWordKeysInVerse(
                        state = current,
                        verseKey = event.verseKey,
                    ),
                )
            }

            BibleActionModeSubmode.ERASE -> {
                markup.applyEraseToWords(
                    isToggling = true,
                    wordKeys = markup.selectableWordKeysInVerse(
                        state = current,
                        verseKey = event.verseKey,
                    ),
                )
            }

            else -> Unit
        }
    }

    /**
     * A tap on a word does nothing while action mode is inactive. In SELECT it counts only when
     * individual-word selection is on. The markup submodes act on just that one word.
     */
    internal fun onActionModeWordToggled(event: BibleWindowUiEvent.ActionModeWordToggled) {
        val current = stateFlow.value
        if (!current.actionMode.active) return
        when (current.actionMode.submode) {
            BibleActionModeSubmode.SELECT -> {
                if (!current.actionMode.selectingIndividualWords) return
                applyWordSelectionToggle(event.wordKey)
            }

            BibleActionModeSubmode.HIGHLIGHT -> {
                markup.applyMarkupToWords(
                    isToggling = true,
                    requestedColorIndexValue = markup.markupColorIndexValueFor(BibleActionModeSubmode.HIGHLIGHT),
                    wordKeys = listOf(event.wordKey),
                )
            }

            BibleActionModeSubmode.UNDERLINE -> {
                markup.applyMarkupToWords(
                    isToggling = true,
                    requestedColorIndexValue = markup.markupColorIndexValueFor(BibleActionModeSubmode.UNDERLINE),
                    wordKeys = listOf(event.wordKey),
                )
            }

            BibleActionModeSubmode.ERASE -> {
                markup.applyEraseToWords(isToggling = true, wordKeys = listOf(event.wordKey))
            }

            BibleActionModeSubmode.REMARK -> {
                // The word is highlighted in the store first, and then the remark editor is asked
                // to open for the same word key.
                store.highlightWord(event.wordKey, event.wordKind)
                remarks.requestOpenRemarkEditor(event.wordKey, true)
            }

            else -> Unit
        }
    }

    /**
     * Painting an empty range does nothing. When event.clearing is set, SELECT removes the painted
     * words, while HIGHLIGHT and UNDERLINE erase markup instead of applying their color.
     */
    internal fun onActionModeWordsPainted(event: BibleWindowUiEvent.ActionModeWordsPainted) {
        val current = stateFlow.value
        if (!current.actionMode.active || event.wordsInRange.isEmpty()) return
        when (current.actionMode.submode) {
            BibleActionModeSubmode.SELECT -> {
                if (!current.actionMode.selectingIndividualWords) return
                if (event.clearing) {
                    // If removing the painted words leaves nothing selected,
                    // applyPaintedSelectionClear exits action mode.
                    applyPaintedSelectionClear(
                        verseSelection = current.actionMode.verseSelection.unselectWords(
                            event.wordsInRange,
                        ),
                    )
                    return
                }
                val nextSelection = current.actionMode.verseSelection.selectWords(event.wordsInRange)
                // The end word of the painted range becomes lastTouchedWordKey.
                // toggleSelectionMode later uses that key when it normalizes the selection for
                // word mode.
                updateActionModeSelection(
                    actionMode = current.actionMode.copy(
                        lastTouchedWordKey = event.endWordKey,
                    ),
                    verseSelection = nextSelection,
                )
            }

            BibleActionModeSubmode.HIGHLIGHT -> {
                if (event.clearing) {
                    markup.applyEraseToWords(isToggling = false, wordKeys = event.wordsInRange)
                    return
                }
                markup.applyMarkupToWords(
                    isToggling = false,
                    requestedColorIndexValue = markup.markupColorIndexValueFor(BibleActionModeSubmode.HIGHLIGHT),
                    wordKeys = event.wordsInRange,
                )
            }

            BibleActionModeSubmode.UNDERLINE -> {
                if (event.clearing) {
                    markup.applyEraseToWords(isToggling = false, wordKeys = event.wordsInRange)
                    return
                }
                markup.applyMarkupToWords(
                    isToggling = false,
                    requestedColorIndexValue = markup.markupColorIndexValueFor(BibleActionModeSubmode.UNDERLINE),
                    wordKeys = event.wordsInRange,
                )
            }

            BibleActionModeSubmode.ERASE -> {
                markup.applyEraseToWords(isToggling = false, wordKeys = event.wordsInRange)
            }

            else -> Unit
        }
    }

    /**
     * Works like word painting but at verse level. In SELECT it acts only in verse mode, and in
     * TTS only while speech is stopped. Clearing with an empty result exits action mode.
     */
    internal fun applyActionModeVersesPainted(event: BibleWindowUiEvent.ActionModeVersesPainted) {
        val current = stateFlow.value
        if (!current.actionMode.active || event.versesInRange.isEmpty()) return
        when (current.actionMode.submode) {
            BibleActionModeSubmode.SELECT -> {
                if (current.actionMode.selectingIndividualWords) return
                if (event.clearing) {
                    applyPaintedSelectionClear(
                        verseSelection = current.actionMode.verseSelection.unselectVerses(
                            event.versesInRange,
                        ),
                    )
                    return
                }
                val nextSelection = current.actionMode.verseSelection.selectVerses(event.versesInRange)
                updateActionModeSelection(
                    actionMode = current.actionMode,
                    verseSelection = nextSelection,
                )
            }

            BibleActionModeSubmode.TTS -> {
                if (current.isTtsSelectionEditable()) {
                    if (event.clearing) {
                        applyPaintedSelectionClear(
                            verseSelection = current.actionMode.verseSelection.unselectVerses(
                                event.versesInRange,
                            ),
                        )
                        return
                    }
                    val nextSelection = current.actionMode.verseSelection.selectVerses(
                        event.versesInRange,
                    )
                    updateActionModeSelection(
                        actionMode = current.actionMode,
                        verseSelection = nextSelection,
                    )
                }
            }

            // The painted verses are expanded into their selectable word keys, so highlighting,
            // underlining and erasing always work on words, even when the gesture covered whole
            // verses.
            BibleActionModeSubmode.HIGHLIGHT -> {
                if (event.clearing) {
                    markup.applyEraseToWords(
                        isToggling = false,
                        wordKeys = markup.selectableWordKeysInVerses(
                            state = current,
                            verseKeys = event.versesInRange,
                        ),
                    )
                    return
                }
                markup.applyMarkupToWords(
                    isToggling = false,
                    requestedColorIndexValue = markup.markupColorIndexValueFor(BibleActionModeSubmode.HIGHLIGHT),
                    wordKeys = markup.selectableWordKeysInVerses(
                        state = current,
                        verseKeys = event.versesInRange,
                    ),
                )
            }

            BibleActionModeSubmode.UNDERLINE -> {
                if (event.clearing) {
                    markup.applyEraseToWords(
                        isToggling = false,
                        wordKeys = markup.selectableWordKeysInVerses(
                            state = current,
                            verseKeys = event.versesInRange,
                        ),
                    )
                    return
                }
                markup.applyMarkupToWords(
                    isToggling = false,
                    requestedColorIndexValue = markup.markupColorIndexValueFor(BibleActionModeSubmode.UNDERLINE),
                    wordKeys = markup.selectableWordKeysInVerses(
                        state = current,
                        verseKeys = event.versesInRange,
                    ),
                )
            }

            BibleActionModeSubmode.ERASE -> {
                markup.applyEraseToWords(
                    isToggling = false,
                    wordKeys = markup.selectableWordKeysInVerses(
                        state = current,
                        verseKeys = event.versesInRange,
                    ),
                )
            }

            else -> Unit
        }
    }

    /**
     * Flips one word in or out of the selection and records it as lastTouchedWordKey. Removing the
     * last selected word ends action mode instead of keeping an empty selection.
     */
    private fun applyWordSelectionToggle(wordKey: BibleWordKey) {
        val current = stateFlow.value
        val actionMode = current.actionMode
        val updatedSelection = if (actionMode.verseSelection.isWordSelected(wordKey)) {
            actionMode.verseSelection.unselectWord(wordKey)
        } else {
            actionMode.verseSelection.selectWord(wordKey)
        }
        if (!updatedSelection.hasSelection()) {
            exitActionMode()
            return
        }
        updateActionModeSelection(
            actionMode = actionMode.copy(lastTouchedWordKey = wordKey),
            verseSelection = updatedSelection,
        )
    }

    /**
     * Keys without a verse number are ignored. Long-pressing a verse that is already selected
     * removes the adjacent run of selected verses around it. Long-pressing an unselected verse
     * extends the selection up to it. Both calls get maxVerseNumberInChapter as the per-chapter
     * upper bound.
     */
    private fun applyVerseSelectionLongPress(verseKey: BibleChapterVerse) {
        if (verseKey.verseNumber == null) return
        val current = stateFlow.value
        val selection = current.actionMode.verseSelection
        if (selection.isVerseSelected(verseKey)) {
            val updatedSelection = selection.unselectAdjacentVerses(verseKey) { chapterNumber ->
                maxVerseNumberInChapter(
                    state = current,
                    chapterNumber = chapterNumber,
                    targetVerse = verseKey,
                )
            }
            // Only the removal branch can empty the selection, so only this branch checks whether
            // action mode should end.
            if (!updatedSelection.hasSelection()) {
                exitActionMode()
                return
            }
            updateActionModeSelection(
                actionMode = current.actionMode,
                verseSelection = updatedSelection,
            )
            return
        }
        val updatedSelection = selection.selectRangeUpTo(verseKey) { chapterNumber ->
            maxVerseNumberInChapter(
                state = current,
                chapterNumber = chapterNumber,
                targetVerse = verseKey,
            )
        }
        updateActionModeSelection(
            actionMode = current.actionMode,
            verseSelection = updatedSelection,
        )
    }

    // Highest verse number known for the chapter from loaded content, the selection
    // and the target verse; never less than 1.
    private fun maxVerseNumberInChapter(
        state: BibleWindowState,
        chapterNumber: Int,
        targetVerse: BibleChapterVerse? = null,
    ): Int {
        // blocksFor returns null when the chapter is not among the loaded contents, so an unloaded
        // chapter contributes 0 here.
        val loadedVerseMax = BibleChapterContent.blocksFor(state.chapterContents, chapterNumber)
            ?.asSequence()
            ?.flatMap { block -> block.words.asSequence() }
            ?.maxOfOrNull { word -> word.verseNumber }
            ?: 0
        // Selected verses that have no verse number count as 0.
        val selectedVerseMax = state.actionMode.verseSelection.selectedVerses()
            .asSequence()
            .filter { verse -> verse.chapterNumber == chapterNumber }
            .maxOfOrNull { verse -> verse.verseNumber ?: 0 }
            ?: 0
        val targetVerseMax = if (targetVerse != null && targetVerse.chapterNumber == chapterNumber) {
            targetVerse.verseNumber ?: 0
        } else {
            0
        }
        // Example: loaded words in chapter 3 reach verse 20, the selection holds 3:22 and the
        // target is 3:25, so the result is 25. When nothing is loaded, nothing is selected and the
        // target is in another chapter, the result is 1.
        return maxOf(loadedVerseMax, selectedVerseMax, targetVerseMax, 1)
    }

    /**
     * Shared by word and verse painting when they clear. It keeps the current actionMode from
     * state, so lastTouchedWordKey is left unchanged on a clear.
     */
    private fun applyPaintedSelectionClear(verseSelection: BibleVerseSelection) {
        if (!verseSelection.hasSelection()) {
            exitActionMode()
            return
        }
        updateActionModeSelection(
            actionMode = stateFlow.value.actionMode,
            verseSelection = verseSelection,
        )
    }

    /**
     * Toggling off the only selected verse empties the selection, which exits action mode.
     */
    private fun applyVerseSelectionToggle(verseKey: BibleChapterVerse) {
        val current = stateFlow.value
        val updatedSelection = current.actionMode.verseSelection.toggleVerse(verseKey)
        if (!updatedSelection.hasSelection()) {
            exitActionMode()
            return
        }
        updateActionModeSelection(
            actionMode = current.actionMode,
            verseSelection = updatedSelection,
        )
    }

    /**
     * Selection is editable in TTS only while nothing is being spoken. While speaking, taps and
     * paints are ignored and a long press exits action mode.
     */
    private fun BibleWindowState.isTtsSelectionEditable(): Boolean {
        return actionMode.submode == BibleActionModeSubmode.TTS && !actionMode.ttsSpeaking
    }

    /**
     * Writes the given actionMode copy into state, replacing only the summary, the count and the
     * selection. Any other field the caller passes, such as a new lastTouchedWordKey or
     * selectingIndividualWords, is kept. When the book abbreviation is blank, the summary falls
     * back to the book title.
     */
    private fun updateActionModeSelection(
        actionMode: BibleActionModeState,
        verseSelection: BibleVerseSelection,
    ) {
        val abbreviation = stateFlow.value.bookAbbreviation.ifBlank {
            stateFlow.value.bookTitle
        }
        stateFlow.update {
            it.copy(
                actionMode = actionMode.copy(
                    selectionSummary = formatVerseSelectionSummary(
                        selection = verseSelection,
                        bookAbbreviation = abbreviation,
                    ),
                    selectedItemCount = verseSelection.selectedVerseCount(),
                    verseSelection = verseSelection,
                ),
            )
        }
    }

    /**
     * Each selected verse that has a number is mapped through toCurrentChapterVerse with the
     * window's module and current book before formatting. Verses without a number are passed to
     * the formatter unchanged.
     */
    private fun formatVerseSelectionSummary(
        selection: BibleVerseSelection,
        bookAbbreviation: String,
    ): String {
        val current = stateFlow.value
        val selectedVerses = selection.selectedVerses().map { verseKey ->
            val verseNumber = verseKey.verseNumber ?: return@map verseKey
            toCurrentChapterVerse(
                current.moduleAbbreviation,
                current.currentReference.bookNumber,
                verseKey.chapterNumber,
                verseNumber,
            )
        }
        return BibleSelectedVersesReferenceFormatter.format(
            bookAbbreviation = bookAbbreviation,
            selectedVerses = selectedVerses,
        )
    }

    /**
     * Ignored while the window is maximized. When action mode is active, a finger count that
     * resolves to a different submode only switches submode. Otherwise SELECT and editable TTS
     * edit the selection, and every other case exits action mode.
     */
    internal fun onActionModeLongPress(event: BibleWindowUiEvent.ActionModeLongPress) {
        agentDebugLog(
            location = "vm",
            message = "onActionModeLongPress",
            data = mapOf(
                "maximized" to syncedSettings.isBibleWindowMaximized.toString(),
                "actionMode" to stateFlow.value.actionMode.active.toString(),
                "xrefEditor" to userDefinedCrossReferencesEditorOpen.toString(),
            ),
            hypothesisId = "LP",
        )
        if (syncedSettings.isBibleWindowMaximized) return
        val current = stateFlow.value
        if (current.actionMode.active) {
            // The finger count is checked before the submode branches, so a press with a count
            // that maps to another submode never edits the selection.
            if (switchActionModeSubmodeByFingerCount(event.fingerCount)) return
            when (current.actionMode.submode) {
                BibleActionModeSubmode.SELECT -> {
                    // In word mode only event.wordKey is used, and in verse mode only
                    // event.verseKey is used. A press without the matching key does nothing.
                    if (current.actionMode.selectingIndividualWords) {
                        val wordKey = event.wordKey
                        if (wordKey != null) {
                            applyWordSelectionToggle(wordKey)
                        }
                    } else {
                        val verseKey = event.verseKey
                        if (verseKey != null) {
                            applyVerseSelectionLongPress(verseKey)
                        }
                    }
                }

                BibleActionModeSubmode.TTS -> {
                    if (current.isTtsSelectionEditable()) {
                        val verseKey = event.verseKey
                        if (verseKey != null) {
                            applyVerseSelectionLongPress(verseKey)
                        }
                    } else {
                        exitActionMode()
                    }
                }

                else -> exitActionMode()
            }
            return
        }
        // This branch is reached only while action mode is inactive, so an open cross-reference
        // editor takes the press as a position instead of starting action mode.
        if (userDefinedCrossReferencesEditorOpen) {
            crossReferences.feedPositionToUserDefinedCrossReferences(event)
            return
        }

        // The finger-count mapping gives the requested submode, and resolve checks it against the
        // features currently shown, so the submode that starts can differ from the one requested.
        val requestedSubmode = fingerSubmodes.submodeForFingerCount(event.fingerCount)
        val submode = BibleActionModeSubmode.resolve(
            requested = requestedSubmode,
            shownFeatures = current.appliedShownFeatures,
        )
        val selectIndividualWords = syncedSettings.selectionModePreferences.selectIndividualWords
        // Word mode with a pressed word starts with that word selected, and verse mode with a
        // pressed verse starts with that verse selected. With no matching key, SELECT does not
        // start, while any other submode starts with an empty selection. Example: in word mode a
        // press that carries only a verse key starts HIGHLIGHT empty but does not start SELECT.
        val initialSelection = if (selectIndividualWords && event.wordKey != null) {
            BibleVerseSelection.EMPTY.selectWord(event.wordKey)
        } else if (!selectIndividualWords && event.verseKey != null) {
            BibleVerseSelection.EMPTY.toggleVerse(event.verseKey)
        } else if (submode == BibleActionModeSubmode.SELECT) {
            return
        } else {
            BibleVerseSelection.EMPTY
        }
        val abbreviation = current.bookAbbreviation.ifBlank { current.bookTitle }
        // A fresh BibleActionModeState replaces any earlier one. The overflow menu is closed and
        // an open find-in-book panel is closed too. entryFingerCount is recorded so a later
        // submode change can rewrite this finger's mapping.
        stateFlow.update {
            it.copy(
                actionMode = BibleActionModeState(
                    active = true,
                    submode = submode,
                    entryFingerCount = event.fingerCount,
                    selectionSummary = formatVerseSelectionSummary(
                        selection = initialSelection,
                        bookAbbreviation = abbreviation,
                    ),
                    selectedItemCount = initialSelection.selectedVerseCount(),
                    selectingIndividualWords = selectIndividualWords,
                    verseSelection = initialSelection,
                    lastTouchedWordKey = event.wordKey,
                    ttsRate = syncedSettings.ttsPreferences.normalized().rate,
                ),
                actionModeOverflowMenuOpen = false,
                findInBook = if (it.findInBook.open) {
                    find.closedFindInBookState()
                } else {
                    it.findInBook
                },
            )
        }
    }

    /**
     * Returns false when the finger count resolves to the submode already active, so the caller
     * goes on to handle the press as a selection edit. Returns true after starting a switch.
     */
    private fun switchActionModeSubmodeByFingerCount(fingerCount: Int): Boolean {
        val current = stateFlow.value
        val requestedSubmode = fingerSubmodes.submodeForFingerCount(fingerCount)
        val resolvedSubmode = BibleActionModeSubmode.resolve(
            requested = requestedSubmode,
            shownFeatures = current.appliedShownFeatures,
        )
        if (resolvedSubmode == current.actionMode.submode) return false
        // entryFingerCount keeps the finger count only when resolve returned the requested
        // submode. Example: if the finger count maps to a hidden submode and resolve falls back to
        // another one, the count becomes null, so applyActionModeSubmodeChange does not write the
        // fallback into that finger's mapping.
        stateFlow.update {
            it.copy(
                actionMode = it.actionMode.copy(
                    entryFingerCount = fingerCount.takeIf { resolvedSubmode == requestedSubmode },
                ),
            )
        }
        onActionModeSubmodeChanged(resolvedSubmode)
        return true
    }

    /**
     * Starts or switches to an explicitly chosen submode. This does nothing while the window is
     * maximized or when the submode is not available for the shown features.
     */
    internal fun onStartActionModeInSubmode(submode: BibleActionModeSubmode) {
        if (syncedSettings.isBibleWindowMaximized) return
        val current = stateFlow.value
        if (submode !in BibleActionModeSubmode.availableFor(current.appliedShownFeatures)) return
        if (current.actionMode.active) {
            // entryFingerCount is cleared before the switch, so an explicit choice never changes
            // the finger-count mapping.
            stateFlow.update {
                it.copy(
                    actionMode = it.actionMode.copy(entryFingerCount = null),
                )
            }
            onActionModeSubmodeChanged(submode)
            return
        }
        val selectIndividualWords = syncedSettings.selectionModePreferences.selectIndividualWords
        // SELECT starts only when the current verse has at least one selectable word. Other
        // submodes start with an empty selection.
        val initialSelection = if (submode == BibleActionModeSubmode.SELECT) {
            currentVerseInitialSelection(
                current = current,
                selectIndividualWords = selectIndividualWords,
            ) ?: return
        } else {
            BibleVerseSelection.EMPTY
        }
        val abbreviation = current.bookAbbreviation.ifBlank { current.bookTitle }
        stateFlow.update {
            it.copy(
                actionMode = BibleActionModeState(
                    active = true,
                    submode = submode,
                    entryFingerCount = null,
                    selectionSummary = formatVerseSelectionSummary(
                        selection = initialSelection,
                        bookAbbreviation = abbreviation,
                    ),
                    selectedItemCount = initialSelection.selectedVerseCount(),
                    selectingIndividualWords = selectIndividualWords,
                    verseSelection = initialSelection,
                    ttsRate = syncedSettings.ttsPreferences.normalized().rate,
                ),
                actionModeOverflowMenuOpen = false,
                findInBook = if (it.findInBook.open) {
                    find.closedFindInBookState()
                } else {
                    it.findInBook
                },
            )
        }
    }

    /**
     * Returns null when no module is set or when the current verse has no selectable words in the
     * loaded content. Otherwise it returns a selection of that verse, or of its first selectable
     * word in word mode.
     */
    private fun currentVerseInitialSelection(
        current: BibleWindowState,
        selectIndividualWords: Boolean,
    ): BibleVerseSelection? {
        if (current.moduleAbbreviation.isBlank()) return null
        // The live reading position is preferred over the window's current reference. A missing or
        // non-positive verse number becomes 1, both before and after the native mapping.
        val reference = contentLoader.liveReadingReference ?: current.currentReference
        val currentVerseReference = reference
            .copy(verseNumber = reference.verseNumber?.coerceAtLeast(1) ?: 1)
        val nativeReference = toNativeLoadReference(
            current.moduleAbbreviation,
            currentVerseReference,
        )
        val verseKey = BibleChapterVerse(
            chapterNumber = nativeReference.chapterNumber,
            verseNumber = nativeReference.verseNumber.coerceAtLeast(1),
        )
        // The word lookup uses the native chapter and verse, which is the numbering the loaded
        // words carry.
        val firstWordKey = markup.selectableWordKeysInVerse(current, verseKey).firstOrNull()
            ?: return null
        return if (selectIndividualWords) {
            BibleVerseSelection.EMPTY.selectWord(firstWordKey)
        } else {
            BibleVerseSelection.EMPTY.toggleVerse(verseKey)
        }
    }

    /**
     * With unsaved remark changes, this only asks for a discard confirmation: it sets
     * pendingExitActionMode and clears isDirty, and leaves action mode active. Without unsaved
     * changes it exits at once and closes any open remark editor.
     */
    internal fun exitActionMode() {
        val editor = stateFlow.value.remarkEditor
        if (editor != null && editor.isDirty) {
            stateFlow.update {
                it.copy(
                    remarkEditor = editor.copy(
                        pendingConfirmation = BibleRemarkEditorConfirmation.DISCARD_CHANGES,
                        pendingSwitchWordKey = null,
                        isDirty = false,
                        pendingExitActionMode = true,
                        pendingActionModeSubmode = null,
                    ),
                )
            }
            return
        }
        performExitActionMode(closeRemarkEditor = editor != null)
    }

    /**
     * Stops the Bible TTS this window started and clears its speaking flag. It then resets action
     * mode to the default state and closes the overflow menu. The remark editor's sync-apply hold
     * is cleared, and the editor removed, only when closeRemarkEditor is set.
     */
    internal fun performExitActionMode(closeRemarkEditor: Boolean = false) {
        tts.stopOwnedBibleTts(clearSpeakingFlag = true)
        if (closeRemarkEditor) {
            remarks.clearRemarkEditorSyncApplyHold()
        }
        stateFlow.update {
            it.copy(
                actionMode = BibleActionModeState(),
                actionModeOverflowMenuOpen = false,
                remarkEditor = if (closeRemarkEditor) null else it.remarkEditor,
            )
        }
    }

    /**
     * selection_mode and erase_toggle return early and skip the cancel check at the end. copy and
     * share leave action mode through the sharing controller. add_selection_to_note inserts at the
     * caret. Any unknown id goes to BibleActionModeActions with the current submode.
     */
    internal fun onActionModeButtonClicked(buttonId: String) {
        val current = stateFlow.value
        if (buttonId == "selection_mode") {
            toggleSelectionMode()
            return
        }
        if (buttonId == "erase_toggle") {
            markup.toggleMarkupForcedErase()
            return
        }
        when (buttonId) {
            "copy" -> {
                sharing.copySelectedVerses()
                sharing.exitActionModeAfterCopyOrShare()
                return
            }
            "share" -> {
                sharing.shareSelectedVerses()
                sharing.exitActionModeAfterCopyOrShare()
                return
            }
            "add_selection_to_note" -> {
                requests.addSelectionToNote(insertAtCaret = true)
                cancelIndividualWordsSelectionIfRequested(buttonId)
                return
            }
        }
        // A click changes the rate by 0.05 and a long press by 0.5. After any button in this
        // block, word selection mode may be switched off by
        // cancelIndividualWordsSelectionIfRequested.
        when (buttonId) {
            "play_stop" -> tts.toggleBibleTtsPlayStop()
            "repeat" -> tts.toggleBibleTtsRepeat()
            "rate_down" -> tts.changeBibleTtsRateBy(-0.05f)
            "rate_up" -> tts.changeBibleTtsRateBy(0.05f)
            "annotation" -> annotations.createAnnotationFromActionMode(
                forceEditor = true,
            )

            "tts_enhancement" -> {
                wordPronunciation.openWordPronunciationEditor()
            }

            "tts" -> tts.onSelectActionModeTtsClicked()
            "memorize" -> requests.createMemorizePassageFromActionMode()
            "commentaries" -> commentaries.openCommentaryForVerseFromActionMode()
            "cross_references" -> crossReferences.openCrossReferencesForVerseFromActionMode()
            "add_cross_reference" -> {
                crossReferences.openUserDefinedCrossReferencesFromActionMode()
            }
            "reading_place" -> requests.setReadingPlaceFromActionMode()
            "verse_in_different_translations" -> {
                requests.openVersesInDifferentModules()
            }
            else -> BibleActionModeActions.performAction(
                submode = current.actionMode.submode,
                buttonId = buttonId,
                logger = logger,
            )
        }
        cancelIndividualWordsSelectionIfRequested(buttonId)
    }

    /**
     * The rate buttons work even without a selection. Every other long press needs a non-empty
     * selection. annotation then opens without forcing the editor, and add_selection_to_note
     * appends after an empty line instead of at the caret.
     */
    internal fun onActionModeButtonLongPressed(buttonId: String) {
        when (buttonId) {
            "rate_down" -> {
                tts.changeBibleTtsRateBy(-0.5f)
                return
            }
            "rate_up" -> {
                tts.changeBibleTtsRateBy(0.5f)
                return
            }
        }
        val current = stateFlow.value
        if (!current.actionMode.verseSelection.hasSelection()) return
        val mode = when (buttonId) {
            "annotation" -> {
                annotations.createAnnotationFromActionMode(forceEditor = false)
                return
            }
            "copy" -> VersesSharingDialogMode.COPY
            "share" -> VersesSharingDialogMode.SHARE
            "add_selection_to_note" -> {
                requests.addSelectionToNote(insertAtCaret = false, addAfterEmptyLine = true)
                cancelIndividualWordsSelectionIfRequested(buttonId)
                return
            }
            else -> return
        }
        // copy and share on long press do not act at once. They set versesSharingOpenMode, so the
        // sharing dialog opens in that mode.
        stateFlow.update {
            it.copy(versesSharingOpenMode = mode)
        }
    }

    /**
     * Flips word mode and saves the preference. Entering word mode normalizes the current
     * selection around lastTouchedWordKey, while leaving word mode keeps the selection as it is.
     */
    private fun toggleSelectionMode() {
        val actionMode = stateFlow.value.actionMode
        val selectIndividualWords = !actionMode.selectingIndividualWords
        val preferences = syncedSettings.selectionModePreferences
            .copy(selectIndividualWords = selectIndividualWords)
        syncedSettings.selectionModePreferences = preferences
        val updatedSelection = if (selectIndividualWords) {
            actionMode.verseSelection
                .normalizeForIndividualWordMode(actionMode.lastTouchedWordKey)
        } else {
            actionMode.verseSelection
        }
        // If normalization leaves nothing selected, the action mode state is replaced by the
        // default one. The new preference is still mirrored and queued for persistence.
        if (!updatedSelection.hasSelection()) {
            stateFlow.update {
                it.copy(
                    actionMode = BibleActionModeState(),
                    selectIndividualWords = preferences.selectIndividualWords,
                    pendingSelectionModePersistence = preferences,
                )
            }
            return
        }
        updateActionModeSelection(
            actionMode = actionMode.copy(selectingIndividualWords = selectIndividualWords),
            verseSelection = updatedSelection,
        )
        // The mirror and the pending persistence are written in a separate update after
        // updateActionModeSelection, which only changes the actionMode field.
        stateFlow.update {
            it.copy(
                selectIndividualWords = preferences.selectIndividualWords,
                pendingSelectionModePersistence = preferences,
            )
        }
    }

    /**
     * Switches word mode off only when three things hold: the preference asks for it, the button
     * is in the cancelling list, and action mode is no longer active after the button's action
     * ran.
     */
    internal fun cancelIndividualWordsSelectionIfRequested(buttonId: String) {
        if (!syncedSettings.selectionModePreferences
                .cancelIndividualWordsSelectionModeAfterUsage
        ) {
            return
        }
        if (buttonId !in BibleActionModeActions.BUTTON_IDS_CANCELLING_INDIVIDUAL_WORDS_MODE) {
            return
        }
        if (stateFlow.value.actionMode.active) return
        val preferences = syncedSettings.selectionModePreferences
            .copy(selectIndividualWords = false)
        syncedSettings.selectionModePreferences = preferences
        stateFlow.update {
            it.copy(
                selectIndividualWords = preferences.selectIndividualWords,
                pendingSelectionModePersistence = preferences,
            )
        }
    }

    /**
     * The submode is resolved against the shown features, and switching to the current submode
     * does nothing. With unsaved remark changes, the target is stored in pendingActionModeSubmode
     * behind a discard confirmation and no exit is requested. Otherwise the change is applied at
     * once, closing any open remark editor.
     */
    internal fun onActionModeSubmodeChanged(submode: BibleActionModeSubmode) {
        val current = stateFlow.value
        val resolved = BibleActionModeSubmode.resolve(submode, current.appliedShownFeatures)
        if (resolved == current.actionMode.submode) return
        val editor = current.remarkEditor
        if (editor != null && editor.isDirty) {
            stateFlow.update {
                it.copy(
                    remarkEditor = editor.copy(
                        pendingConfirmation = BibleRemarkEditorConfirmation.DISCARD_CHANGES,
                        pendingSwitchWordKey = null,
                        isDirty = false,
                        pendingExitActionMode = false,
                        pendingActionModeSubmode = resolved,
                    ),
                )
            }
            return
        }
        applyActionModeSubmodeChange(resolved, closeRemarkEditor = editor != null)
    }

    /**
     * Applies an already resolved submode. If action mode was entered with a finger count, that
     * finger's mapping is changed to the new submode and queued for persistence, but only when the
     * mapping actually changes.
     */
    internal fun applyActionModeSubmodeChange(
        resolvedSubmode: BibleActionModeSubmode,
        closeRemarkEditor: Boolean = false,
    ) {
        val current = stateFlow.value
        val previousSubmode = current.actionMode.submode
        val fingerCount = current.actionMode.entryFingerCount
        // Example: entryFingerCount 2 with finger 2 mapped to SELECT, switching to HIGHLIGHT,
        // stores 2 → HIGHLIGHT. If finger 2 already mapped to HIGHLIGHT, takeIf yields null and
        // nothing is stored.
        val updatedFingerSubmodes = fingerCount?.let {
            fingerSubmodes.withSubmodeForFingerCount(fingerCount = it, submode = resolvedSubmode)
        }?.takeIf { it != fingerSubmodes }
        if (updatedFingerSubmodes != null) {
            fingerSubmodes = updatedFingerSubmodes
        }
        if (closeRemarkEditor) {
            remarks.clearRemarkEditorSyncApplyHold()
        }
        // Leaving TTS stops any speech before the state changes.
        if (previousSubmode == BibleActionModeSubmode.TTS &&
            resolvedSubmode != BibleActionModeSubmode.TTS
        ) {
            tts.stopOwnedBibleTts(clearSpeakingFlag = true)
        }
        // The copy is built from the snapshot read at the start of the method. ttsSpeaking
        // survives only in TTS, and ttsRate is reloaded from the normalized preferences when the
        // new submode is TTS. pendingFingerSubmodePersistence is set to the new mapping, or to
        // null when it did not change.
        stateFlow.update {
            it.copy(
                actionMode = current.actionMode.copy(
                    submode = resolvedSubmode,
                    ttsSpeaking = when (resolvedSubmode) {
                        BibleActionModeSubmode.TTS -> current.actionMode.ttsSpeaking
                        else -> false
                    },
                    ttsRate = when (resolvedSubmode) {
                        BibleActionModeSubmode.TTS -> syncedSettings.ttsPreferences.normalized().rate
                        else -> current.actionMode.ttsRate
                    },
                ),
                pendingFingerSubmodePersistence = updatedFingerSubmodes,
                remarkEditor = if (closeRemarkEditor) null else it.remarkEditor,
            )
        }
        // Runs after the state update, so the TTS controller already sees the TTS submode. Speech
        // starts only when entering TTS from another submode. It reads the selection when there is
        // one and otherwise reads continuously.
        if (resolvedSubmode == BibleActionModeSubmode.TTS &&
            previousSubmode != BibleActionModeSubmode.TTS
        ) {
            tts.enterBibleTtsTransport()
            if (stateFlow.value.actionMode.verseSelection.hasSelection()) {
                tts.startBibleTtsSelection()
            } else {
                tts.startBibleTtsContinuous()
            }
        }
    }

    /**
     * Resets the pending finger-mapping value that applyActionModeSubmodeChange sets.
     */
    internal fun clearPendingFingerSubmodePersistence() {
        stateFlow.update { it.copy(pendingFingerSubmodePersistence = null) }
    }

    /**
     * Resets the pending selection-mode value that toggleSelectionMode and
     * cancelIndividualWordsSelectionIfRequested set.
     */
    internal fun clearPendingSelectionModePersistence() {
        stateFlow.update { it.copy(pendingSelectionModePersistence = null) }
    }
}
