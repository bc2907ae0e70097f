/*
 * Keeps the Bible window's remark editor state inside the shared window state flow and turns
 * editor events into remark saves and deletions through the state store. A tapped remark marker
 * opens the editor, edits mark it dirty, and a dirty editor asks for discard confirmation before
 * it switches words, cancels or dismisses. While there are unsaved edits, one sync-apply hold is
 * kept on the module's markup database, and every path that closes or resets the editor releases
 * it. The discard confirmation then carries out whichever pending action was recorded: a word
 * switch, leaving action mode, a submode change, or reverting the draft.
 */
package ua.fenvovan.mp.feature.bible.window.markup

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleChapterMarkup
import ua.fenvovan.mp.domain.bible.markup.BibleRemarkChanges
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingPreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorConfirmation
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorState
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.actionmode.BibleWindowActionModeController
import ua.fenvovan.mp.feature.bible.window.footnote.BibleWindowFootnoteController

class BibleWindowRemarkController(
    private val store: BibleWindowStateStore,
    private val viewModel: BibleWindowViewModel,
    private val currentMarkupRemarkTimestamp: () -> String?,
    private val formatRemarkTimestamp: (String?) -> String,
    private val syncApplyGate: SyncApplyGate,
) {
    /**
     * The same flow object the store owns, so updates made here and by the store act on one state.
     */
    private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow
    /**
     * These are getters, so the view model's action-mode and footnote controllers are looked up
     * each time they are used.
     */
    private val actionMode: BibleWindowActionModeController get() = viewModel.actionMode
    private val footnotes: BibleWindowFootnoteController get() = viewModel.footnotes

    internal var remarkEditingPreferences: BibleRemarkEditingPreferences = BibleRemarkEditingPreferences.DEFAULT
    private var remarkSyncApplyHoldHandle: SyncApplyHoldHandle? = null

    /**
     * Keeps the preferences in the field and copies the four editor-facing values into window
     * state, so both stay in step after each sync event.
     */
    internal fun syncRemarkEditingPreferences(event: BibleWindowUiEvent.SyncRemarkEditingPreferences) {
        remarkEditingPreferences = event.preferences
        stateFlow.update {
            it.copy(
                remarkEditingStartMode = event.preferences.startMode,
                capitalizeSentences = event.preferences.capitalizeSentences,
                recognizeModuleAbbreviationsInReferences = event.preferences.recognizeModuleAbbreviationsInReferences,
                autoHyperlinkBibleReferencesAsYouType = event.preferences.autoHyperlinkBibleReferencesAsYouType,
            )
        }
    }

    internal fun requestOpenRemarkEditor(
        wordKey: BibleWordKey,
        startEditing: Boolean,
    ) {
        val currentEditor = stateFlow.value.remarkEditor
        // A dirty editor is not replaced yet; it records the requested word and asks to discard,
        // and clearing the exit and submode fields makes the discard handler take the switch
        // branch.
        if (currentEditor?.isDirty == true) {
            stateFlow.update {
                it.copy(
                    remarkEditor =
                        currentEditor.copy(
                            pendingSwitchWordKey = wordKey,
                            pendingSwitchStartEditing = startEditing,
                            pendingConfirmation = BibleRemarkEditorConfirmation.DISCARD_CHANGES,
                            pendingExitActionMode = false,
                            pendingActionModeSubmode = null,
                        ),
                )
            }
            return
        }
        openRemarkEditor(wordKey, startEditing)
    }

    private fun openRemarkEditor(
        wordKey: BibleWordKey,
        startEditing: Boolean,
    ) {
        // The new editor starts clean, so a hold left by the editor it replaces is dropped.
        clearRemarkEditorSyncApplyHold()
        stateFlow.update { state ->
            val editor = remarkEditorStateFor(wordKey, startEditing, state)
            state.copy(remarkEditor = editor)
        }
    }

    /**
     * Both keys start at the tapped word; only wordKey follows later anchor moves, so
     * initialWordKey still finds the stored remark. With no markup for the chapter, the empty
     * markup gives an empty draft, hadExistingRemark false and null dates.
     */
    internal fun remarkEditorStateFor(
        wordKey: BibleWordKey,
        startEditing: Boolean,
        state: BibleWindowState,
    ): BibleRemarkEditorState {
        val chapterMarkup = state.chapterMarkup[wordKey.chapterNumber] ?: BibleChapterMarkup.EMPTY
        val existing = chapterMarkup.remarks[wordKey]
        return BibleRemarkEditorState(
            initialWordKey = wordKey,
            wordKey = wordKey,
            draftText = existing?.text.orEmpty(),
            isEditing = startEditing,
            hadExistingRemark = existing != null,
            dateCreatedIso = existing?.dateCreatedIso,
            dateModifiedIso = existing?.dateModifiedIso,
        )
    }

    internal fun closeRemarkEditor() {
        clearRemarkEditorSyncApplyHold()
        stateFlow.update { it.copy(remarkEditor = null) }
    }

    /**
     * Any text change marks the editor dirty, which later triggers discard confirmations and takes
     * the sync-apply hold.
     */
    internal fun onRemarkEditorDraftChanged(text: String) {
        val editor = stateFlow.value.remarkEditor ?: return
        stateFlow.update {
            it.copy(
                remarkEditor =
                    editor.copy(
                        draftText = text,
                        isDirty = true,
                    ),
            )
        }
        markRemarkEditorSyncApplyHold()
    }

    /**
     * Entering edit mode alone takes the hold too, even before any text changes.
     */
    internal fun onRemarkEditorEditRequested() {
        val editor = stateFlow.value.remarkEditor ?: return
        stateFlow.update { it.copy(remarkEditor = editor.copy(isEditing = true)) }
        markRemarkEditorSyncApplyHold()
    }

    // Holds back applying synced markup while the remark editor has unsaved edits.
    private fun markRemarkEditorSyncApplyHold() {
        val moduleAbbreviation = stateFlow.value.moduleAbbreviation
        // With no module there is no database path, and an existing handle means a hold is already
        // active, so repeated keystrokes add no extra holds.
        if (moduleAbbreviation.isBlank() || remarkSyncApplyHoldHandle != null) return
        val databasePath = ModuleStorageSchema.markupDatabasePath(moduleAbbreviation)
        remarkSyncApplyHoldHandle =
            syncApplyGate.markSyncApplyHold(
                path = databasePath,
                reasonId = "editor_dirty",
            )
    }

    internal fun clearRemarkEditorSyncApplyHold() {
        // The field is reset before the gate call so a later mark can take a new hold; with no
        // handle this does nothing.
        val handle = remarkSyncApplyHoldHandle ?: return
        remarkSyncApplyHoldHandle = null
        syncApplyGate.clearSyncApplyHold(handle)
    }

    internal fun onRemarkEditorSaveRequested() {
        val editor = stateFlow.value.remarkEditor ?: return
        // A blank draft is ignored here, and the editor stays open unchanged.
        if (editor.draftText.isBlank()) return
        val state = stateFlow.value
        // Without a module abbreviation nothing can be stored, so the editor just closes.
        if (state.moduleAbbreviation.isBlank()) {
            closeRemarkEditor()
            return
        }
        // A remark that already existed is looked up at its original anchor even after the anchor
        // moved; a new remark is looked up at its current key.
        val existingWordKey = if (editor.hadExistingRemark) editor.initialWordKey else editor.wordKey
        val chapterMarkup = state.chapterMarkup[existingWordKey.chapterNumber]
        val existingRemark = chapterMarkup?.remarks?.get(existingWordKey)
        val savedRemark =
            BibleRemarkChanges.buildSavedRemark(
                existing = existingRemark,
                text = editor.draftText,
                nowIso = currentMarkupRemarkTimestamp().orEmpty(),
            )
        val removedWordKeys =
            buildSet {
                // Only a moved existing remark loses its old key. Example: a remark on word A
                // moved to word B is saved under B and removed from A in the same call.
                if (editor.hadExistingRemark && editor.wordKey != editor.initialWordKey) {
                    add(editor.initialWordKey)
                }
            }
        store.applyRemarkChanges(
            updatedRemarks = mapOf(editor.wordKey to savedRemark),
            removedWordKeys = removedWordKeys,
        )
        closeRemarkEditor()
    }

    internal fun onRemarkEditorAnchorMoved(wordKey: BibleWordKey) {
        val editor = stateFlow.value.remarkEditor ?: return
        // Anchor moves count only in edit mode, and moving to the current word changes nothing.
        if (!editor.isEditing || editor.wordKey == wordKey) {
            return
        }
        stateFlow.update {
            it.copy(
                remarkEditor =
                    editor.copy(
                        wordKey = wordKey,
                    ),
            )
        }
    }

    internal fun onRemarkEditorCancelRequested() {
        val editor = stateFlow.value.remarkEditor ?: return
        // Unsaved text is not dropped silently: only the discard confirmation is set, and the
        // switch and action-mode fields are cleared so a confirmed discard reverts or closes.
        if (editor.isDirty) {
            stateFlow.update {
                it.copy(
                    remarkEditor =
                        editor.copy(
                            pendingConfirmation = BibleRemarkEditorConfirmation.DISCARD_CHANGES,
                            pendingSwitchWordKey = null,
                            pendingSwitchStartEditing = false,
                            pendingExitActionMode = false,
                            pendingActionModeSubmode = null,
                        ),
                )
            }
            return
        }
        finishRemarkEditorCancel(editor)
    }

    /**
     * A remark that never existed has nothing to go back to, so the editor closes. Otherwise it
     * returns to the original word in view mode, with text reread from the current chapter markup,
     * and all pending fields reset.
     */
    private fun finishRemarkEditorCancel(editor: BibleRemarkEditorState) {
        if (!editor.hadExistingRemark) {
            closeRemarkEditor()
            return
        }
        clearRemarkEditorSyncApplyHold()
        val state = stateFlow.value
        val chapterMarkup = state.chapterMarkup[editor.initialWordKey.chapterNumber]
        val savedRemark = chapterMarkup?.remarks?.get(editor.initialWordKey)
        stateFlow.update {
            it.copy(
                remarkEditor =
                    editor.copy(
                        wordKey = editor.initialWordKey,
                        isEditing = false,
                        draftText = savedRemark?.text.orEmpty(),
                        isDirty = false,
                        pendingConfirmation = null,
                        pendingSwitchWordKey = null,
                        pendingSwitchStartEditing = false,
                        pendingActionModeSubmode = null,
                        pendingExitActionMode = false,
                    ),
            )
        }
    }

    /**
     * Only asks for confirmation; the pending switch and action-mode fields are left as they are.
     */
    internal fun onRemarkEditorDeleteRequested() {
        val editor = stateFlow.value.remarkEditor ?: return
        stateFlow.update {
            it.copy(
                remarkEditor =
                    editor.copy(
                        pendingConfirmation = BibleRemarkEditorConfirmation.DELETE_REMARK,
                    ),
            )
        }
    }

    internal fun onRemarkEditorDeleteConfirmed() {
        val editor = stateFlow.value.remarkEditor ?: return
        // Deletes at the original anchor for an existing remark, otherwise at the current key.
        val targetWordKey = if (editor.hadExistingRemark) editor.initialWordKey else editor.wordKey
        store.applyRemarkChanges(
            updatedRemarks = emptyMap(),
            removedWordKeys = setOf(targetWordKey),
        )
        closeRemarkEditor()
    }

    internal fun onRemarkEditorDismissRequested() {
        val editor = stateFlow.value.remarkEditor ?: return
        // Same confirmation fields as cancel, so a dismiss confirmed while editing also reverts
        // rather than closes.
        if (editor.isDirty) {
            stateFlow.update {
                it.copy(
                    remarkEditor =
                        editor.copy(
                            pendingConfirmation = BibleRemarkEditorConfirmation.DISCARD_CHANGES,
                            pendingSwitchWordKey = null,
                            pendingSwitchStartEditing = false,
                            pendingExitActionMode = false,
                            pendingActionModeSubmode = null,
                        ),
                )
            }
            return
        }
        closeRemarkEditor()
    }

    /**
     * Pending actions are checked in a fixed order: word switch, action-mode exit, submode change,
     * then revert while editing; only one runs.
     */
    internal fun onRemarkEditorDiscardConfirmed() {
        val editor = stateFlow.value.remarkEditor ?: return
        val pendingSwitchWordKey = editor.pendingSwitchWordKey
        if (pendingSwitchWordKey != null) {
            openRemarkEditor(pendingSwitchWordKey, editor.pendingSwitchStartEditing)
            return
        }
        if (editor.pendingExitActionMode) {
            closeRemarkEditor()
            // The editor was closed on the line above, so the action-mode controller is passed
            // false for closing it.
            actionMode.performExitActionMode(closeRemarkEditor = false)
            return
        }
        editor.pendingActionModeSubmode?.let { pendingSubmode ->
            closeRemarkEditor()
            actionMode.applyActionModeSubmodeChange(pendingSubmode, closeRemarkEditor = false)
            return
        }
        if (editor.isEditing) {
            finishRemarkEditorCancel(editor)
            return
        }
        closeRemarkEditor()
    }

    /**
     * Backing out of the confirmation keeps the draft, the dirty flag and the sync-apply hold;
     * only the pending request is forgotten.
     */
    internal fun onRemarkEditorConfirmationDismissed() {
        val editor = stateFlow.value.remarkEditor ?: return
        stateFlow.update {
            it.copy(
                remarkEditor =
                    editor.copy(
                        pendingConfirmation = null,
                        pendingSwitchWordKey = null,
                        pendingSwitchStartEditing = false,
                        pendingActionModeSubmode = null,
                        pendingExitActionMode = false,
                    ),
            )
        }
    }

    internal fun onRemarkReferenceActivated(reference: RecognizedReference) {
        // External references are ignored; internal ones are left in state until
        // clearPendingRemarkReferenceActivation resets them.
        if (reference.external) return
        stateFlow.update { it.copy(pendingRemarkReferenceActivation = reference) }
    }

    fun clearPendingRemarkReferenceActivation() {
        stateFlow.update { it.copy(pendingRemarkReferenceActivation = null) }
    }

    /**
     * Delegates entirely to the view model's balloon closing for navigation.
     */
    fun closeRemarkEditorForNavigation() {
        viewModel.closeBalloonsForNavigation()
    }

    internal fun onRemarkMarkerTapped(wordKey: BibleWordKey) {
        footnotes.closeFootnoteViewer()
        store.highlightWord(
            wordKey = wordKey,
            wordKind = BibleContentWordKind.REMARK_MARKER,
        )
        val state = stateFlow.value
        // The editor opens in edit mode only when action mode is active in the REMARK submode;
        // otherwise it opens for viewing.
        val editMode = state.actionMode.active && state.actionMode.submode == BibleActionModeSubmode.REMARK
        requestOpenRemarkEditor(
            wordKey = wordKey,
            startEditing = editMode,
        )
    }
}
