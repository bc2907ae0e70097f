/*
 * Holds the state of a verse-sharing dialog in a nullable state flow, where null means the dialog
 * is closed, and turns UI events from onEvent into new states. Most changes go through
 * updateDraft, which replaces the state and then sends a PreferencesChanged command so the
 * collector can persist the draft preferences. PrimaryAction and ReportDefect also leave as
 * commands on the same channel. Entering customization saves a snapshot in
 * preferencesBeforeCustomize so that cancelling can roll back, while applying or closing discards
 * it. Most events that arrive while the state is null do nothing, because the helpers return
 * early.
 */
package ua.fenvovan.mp.feature.bible.sharing

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSetOperations
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

class VersesSharingViewModel {
    /**
     * Null until Open and again after Close, so every state-reading helper starts with a null
     * check.
     */
    private val stateFlow = MutableStateFlow<VersesSharingState?>(null)
    val state: StateFlow<VersesSharingState?> = stateFlow.asStateFlow()

    /**
     * receiveAsFlow hands each command to only one collector, so several observers split the
     * commands between them rather than each getting a copy.
     */
    private val commandsChannel = Channel<VersesSharingUiCommand>(capacity = Channel.BUFFERED)
    val commands: Flow<VersesSharingUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Preferences to restore on cancel. It is non-null only while a customization that can be
     * rolled back is in progress.
     */
    private var preferencesBeforeCustomize: VersesSharingPreferences? = null

    fun onEvent(event: VersesSharingUiEvent) {
        when (event) {
            is VersesSharingUiEvent.Open -> open(event)
            VersesSharingUiEvent.Close -> close()
            is VersesSharingUiEvent.SetSelected -> setSelected(event.setId)
            is VersesSharingUiEvent.EditSet -> enterCustomize(event.setId)
            is VersesSharingUiEvent.SetMenuAction -> handleSetMenuAction(event.action)
            VersesSharingUiEvent.CancelCustomize -> cancelCustomize()
            VersesSharingUiEvent.ApplyCustomize -> applyCustomize()
            is VersesSharingUiEvent.PreviewExpandedChanged -> {
                updateDraft { it.copy(previewExpanded = event.expanded) }
            }
            is VersesSharingUiEvent.ExpandedGroupsChanged -> {
                updateDraft { it.copy(expandedGroups = event.groups) }
            }
            is VersesSharingUiEvent.SettingsChanged -> updateEditingSettings(event.settings)
            is VersesSharingUiEvent.SetNameChanged -> {
                // The new name is merged into the current editing settings, so the other fields of
                // the set are kept.
                val current = stateFlow.value ?: return
                updateEditingSettings(current.editingSettings.copy(setName = event.name))
            }
            VersesSharingUiEvent.ConfirmDeleteSet -> confirmDeleteSet()
            // Dismissing only clears the pending action, and the preferences stay untouched.
            VersesSharingUiEvent.DismissDeleteSet -> updateDraft { it.copy(pendingSetAction = null) }
            VersesSharingUiEvent.PrimaryAction -> primaryAction()
            VersesSharingUiEvent.ReportDefect -> emitCommand(VersesSharingUiCommand.ReportDefect)
        }
    }

    private fun open(event: VersesSharingUiEvent.Open) {
        val current = stateFlow.value
        // A repeated Open with the same mode and context keeps the existing state, including any
        // unsaved draft and backup.
        if (current != null && current.mode == event.mode && current.context == event.context) return
        preferencesBeforeCustomize = null
        val action = event.mode.toAction()
        val preferences = event.preferences
        // SETTINGS mode skips the quick step and starts in CUSTOMIZE, with the opening preferences
        // stored as the rollback point.
        val keepBasic = event.mode == VersesSharingDialogMode.SETTINGS
        stateFlow.value = VersesSharingState(
            mode = event.mode,
            context = event.context,
            step = if (keepBasic) VersesSharingDialogStep.CUSTOMIZE else VersesSharingDialogStep.QUICK,
            draftPreferences = preferences,
            editingSetId = preferences.activeSetId(action),
            defaultSetNames = event.defaultSetNames,
            expandedGroups = event.expandedGroups,
        )
        if (keepBasic) preferencesBeforeCustomize = preferences
    }

    private fun close() {
        preferencesBeforeCustomize = null
        stateFlow.value = null
    }

    /**
     * Every change, even a UI-only one such as previewExpanded, emits PreferencesChanged with the
     * new state.
     */
    private fun updateDraft(transform: (VersesSharingState) -> VersesSharingState) {
        val current = stateFlow.value ?: return
        val next = transform(current)
        stateFlow.value = next
        emitPreferencesChanged(next)
    }

    /**
     * Falls back to COPY when the dialog is closed.
     */
    private fun sharingAction(): VersesSharingAction =
        stateFlow.value?.mode?.toAction() ?: VersesSharingAction.COPY

    private fun updateEditingSettings(settings: VersesSharingSettings) {
        val current = stateFlow.value ?: return
        val next = VersesSharingSetOperations
            .updateSetSettings(current.draftPreferences, current.editingSetId, settings)
        updateDraft { it.copy(draftPreferences = next) }
    }

    private fun enterCustomize(setId: String? = null) {
        val current = stateFlow.value ?: return
        // With no id, the menu's EDIT customizes the set that is already being edited.
        val targetSetId = setId ?: current.editingSetId
        val action = sharingAction()
        // Only a different set is first made the selection for the current action through
        // selectSet.
        val selectedPreferences = if (targetSetId == current.editingSetId) {
            current.draftPreferences
        } else {
            VersesSharingSetOperations.selectSet(current.draftPreferences, targetSetId, action)
        }
        val selectedSettings = selectedPreferences.sets.settingsFor(targetSetId)
        // The backup is the draft from before the selection, so cancelling also undoes switching
        // to the other set.
        preferencesBeforeCustomize = current.draftPreferences
        // A modifiable set without its own name gets its display name filled in for editing
        val nextPreferences = if (VersesSharingSetOperations.canModifySet(targetSetId) && selectedSettings.setName.isBlank()) {
            VersesSharingSetOperations.updateSetSettings(
                selectedPreferences,
                targetSetId,
                selectedSettings.copy(
                    setName = VersesSharingSetOperations.displayName(selectedSettings, targetSetId, current.defaultSetNames),
                ),
            )
        } else {
            selectedPreferences
        }
        // Expanded groups are cleared so the customization screen opens collapsed.
        updateDraft {
            it.copy(
                step = VersesSharingDialogStep.CUSTOMIZE,
                draftPreferences = nextPreferences,
                editingSetId = targetSetId,
                expandedGroups = emptySet(),
            )
        }
    }

    private fun duplicateCurrentSet() {
        val current = stateFlow.value ?: return
        // The backup is taken before duplicating. If duplicateSetAsDraft returns null, the backup
        // is cleared and nothing else changes.
        preferencesBeforeCustomize = current.draftPreferences
        val next = VersesSharingSetOperations.duplicateSetAsDraft(
            current.draftPreferences,
            current.editingSetId,
            sharingAction(),
        ) ?: run {
            preferencesBeforeCustomize = null
            return
        }
        // The copy's id is read as the active set of the returned preferences for the current
        // action.
        val newSetId = next.activeSetId(sharingAction())
        updateDraft {
            it.copy(
                step = VersesSharingDialogStep.CUSTOMIZE,
                draftPreferences = next,
                editingSetId = newSetId,
                expandedGroups = emptySet(),
            )
        }
    }

    private fun cancelCustomize() {
        // Without a backup, cancel still returns to QUICK but keeps the current draft and editing
        // set.
        val backup = preferencesBeforeCustomize
        preferencesBeforeCustomize = null
        updateDraft {
            it.copy(
                step = VersesSharingDialogStep.QUICK,
                draftPreferences = backup ?: it.draftPreferences,
                editingSetId = backup?.activeSetId(sharingAction()) ?: it.editingSetId,
            )
        }
    }

    private fun applyCustomize() {
        val current = stateFlow.value ?: return
        // An invalid name leaves the dialog in CUSTOMIZE, and the backup is kept so a later cancel
        // can still roll back.
        if (!current.editingNameValid) return
        preferencesBeforeCustomize = null
        updateDraft {
            // The lambda reads the captured current state, not it. For example, with a default
            // name of Short, the input " Short " trims to a match and is stored as an empty name.
            val defaultSetName = current.defaultSetNames.forSetId(current.editingSetId)
            // A name equal to the default one is not stored
            val matchesDefaultName = defaultSetName != null &&
                current.editingSettings.setName.trim() == defaultSetName
            val nextPreferences = if (matchesDefaultName) {
                VersesSharingSetOperations.updateSetSettings(
                    current.draftPreferences,
                    current.editingSetId,
                    current.editingSettings.copy(setName = ""),
                )
            } else {
                current.draftPreferences
            }
            it.copy(
                step = VersesSharingDialogStep.QUICK,
                draftPreferences = nextPreferences,
            )
        }
    }

    private fun setSelected(setId: String) {
        val current = stateFlow.value ?: return
        // The set becomes the selection for the current action and also the one that later edits,
        // duplicates and deletes act on.
        updateDraft {
            it.copy(
                draftPreferences = VersesSharingSetOperations.selectSet(it.draftPreferences, setId, sharingAction()),
                editingSetId = setId,
            )
        }
    }

    private fun handleSetMenuAction(action: VersesSharingSetMenuAction) {
        when (action) {
            VersesSharingSetMenuAction.EDIT -> enterCustomize()
            VersesSharingSetMenuAction.DUPLICATE -> duplicateCurrentSet()
            // DELETE only records the pending action so a confirmation can be shown. The actual
            // removal waits for ConfirmDeleteSet.
            VersesSharingSetMenuAction.DELETE -> updateDraft { it.copy(pendingSetAction = action) }
        }
    }

    private fun confirmDeleteSet() {
        val current = stateFlow.value ?: return
        // If deleteSet returns null, the preferences stay as they were and only the confirmation
        // is cleared.
        val next = VersesSharingSetOperations.deleteSet(current.draftPreferences, current.editingSetId)
        updateDraft {
            if (next == null) {
                it.copy(pendingSetAction = null)
            } else {
                it.copy(
                    draftPreferences = next,
                    editingSetId = next.activeSetId(sharingAction()),
                    pendingSetAction = null,
                )
            }
        }
    }

    private fun primaryAction() {
        // Sends the draft and mode to the collector without changing the state, so the dialog
        // stays open until Close.
        val current = stateFlow.value ?: return
        emitCommand(
            VersesSharingUiCommand.PrimaryAction(
                preferences = current.draftPreferences,
                mode = current.mode,
            )
        )
    }

    private fun emitPreferencesChanged(state: VersesSharingState) {
        emitCommand(
            VersesSharingUiCommand.PreferencesChanged(
                preferences = state.draftPreferences,
                expandedGroups = state.expandedGroups.toList(),
                action = state.mode.toAction(),
            )
        )
    }

    private fun emitCommand(command: VersesSharingUiCommand) {
        commandsChannel.trySend(command)
    }
}
