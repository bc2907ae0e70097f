/*
 * Drives a screen that lists, creates, edits, deletes and picks named module sets for one of five
 * purposes, each tied to one module kind. UI events enter through onEvent and rewrite a single
 * immutable state held in a StateFlow through copy-based transforms. Work the host must do, such
 * as persisting profile prefs, reporting a selection or dismissing, leaves as commands over a
 * buffered channel exposed as a flow. Open must come first, because every later handler reads the
 * profile prefs and purpose it stores in the state. The only asynchronous work is loading
 * installed modules for the add-modules phase, one job at a time, which Close cancels.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleSearchPreferences
import ua.fenvovan.mp.domain.profile.bible.VersesInDifferentModulesPreferences
import ua.fenvovan.mp.domain.profile.bible.withBibleSearchPreferences
import ua.fenvovan.mp.domain.profile.bible.withVersesInDifferentModulesPreferences
import ua.fenvovan.mp.domain.profile.commentary.CommentaryForVersePreferences
import ua.fenvovan.mp.domain.profile.commentary.CommentarySearchPreferences
import ua.fenvovan.mp.domain.profile.commentary.withCommentaryForVersePreferences
import ua.fenvovan.mp.domain.profile.commentary.withCommentarySearchPreferences
import ua.fenvovan.mp.domain.profile.dictionary.DictionarySearchPreferences
import ua.fenvovan.mp.domain.profile.dictionary.withDictionarySearchPreferences
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

class BibleModuleSetForComparisonViewModel(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    dispatcherProvider: DispatcherProvider,
) {
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so later module loads can
     * still be launched in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val stateFlow = MutableStateFlow(BibleModuleSetForComparisonState())
    /**
     * Buffering lets the non-suspending handlers emit with trySend even before a collector is
     * attached; receiveAsFlow hands each command to a single collector, once.
     */
    private val commandsChannel = Channel<BibleModuleSetForComparisonUiCommand>(Channel.BUFFERED)
    val state: StateFlow<BibleModuleSetForComparisonState> = stateFlow.asStateFlow()
    val commands: Flow<BibleModuleSetForComparisonUiCommand> = commandsChannel.receiveAsFlow()
    /**
     * Kept so that a new load or Close can cancel the one still running.
     */
    private var modulesLoadJob: Job? = null

    /**
     * Plain field edits are applied inline here; every other event goes to a handler that reads
     * the current state and may also emit commands.
     */
    fun onEvent(event: BibleModuleSetForComparisonUiEvent) {
        when (event) {
            is BibleModuleSetForComparisonUiEvent.Open -> open(event)
            is BibleModuleSetForComparisonUiEvent.ProfilePrefsChanged -> profileContentChanged(event.profilePrefs)
            BibleModuleSetForComparisonUiEvent.Close -> close()
            BibleModuleSetForComparisonUiEvent.Dismiss -> dismiss()
            is BibleModuleSetForComparisonUiEvent.DraftSelectedNameChanged ->
                updateState { copy(draftSelectedName = event.name) }
            is BibleModuleSetForComparisonUiEvent.MutateSelectedNamesChanged ->
                updateState { copy(mutateSelectedNames = event.names) }
            is BibleModuleSetForComparisonUiEvent.DeleteConfirmNamesChanged ->
                updateState { copy(deleteConfirmNames = event.names) }
            BibleModuleSetForComparisonUiEvent.StartCreate -> startCreate()
            is BibleModuleSetForComparisonUiEvent.StartEdit -> startEdit(event.moduleSet)
            BibleModuleSetForComparisonUiEvent.DismissEditor -> dismissEditor()
            is BibleModuleSetForComparisonUiEvent.EditorDraftChanged ->
                updateState { copy(editorDraft = event.draft) }
            // Clearing the flag once the editor reports it used keeps the suggested name from
            // being selected again when the editor reappears.
            BibleModuleSetForComparisonUiEvent.SuggestedSetNameSelectionConsumed ->
                updateState { copy(selectSuggestedSetNameOnAppear = false) }
            is BibleModuleSetForComparisonUiEvent.ApplyEditor -> applyEditor(event.draft)
            is BibleModuleSetForComparisonUiEvent.ApplySetSelection -> applySetSelection(event.name)
            BibleModuleSetForComparisonUiEvent.SwitchToAllModules -> switchToAllModules()
            BibleModuleSetForComparisonUiEvent.OpenAddModules -> openAddModules()
            is BibleModuleSetForComparisonUiEvent.AddModulesConfirmed ->
                addModulesConfirmed(event.stillExcluded)
            BibleModuleSetForComparisonUiEvent.CancelAddModules -> cancelAddModules()
            BibleModuleSetForComparisonUiEvent.ConfirmDelete -> confirmDelete()
            BibleModuleSetForComparisonUiEvent.DismissDeleteConfirm ->
                updateState { copy(deleteConfirmNames = null) }
        }
    }

    /**
     * The draft selection comes from the purpose's stored set name only if it is non-blank and
     * names an existing set of that kind. For example, a stored "Daily" with no set called "Daily"
     * gives null.
     */
    private fun open(event: BibleModuleSetForComparisonUiEvent.Open) {
        val sets = event.profilePrefs.moduleSets(event.purpose)
        updateState {
            copy(
                profilePrefs = event.profilePrefs,
                purpose = event.purpose,
                sets = sets,
                draftSelectedName = event.profilePrefs
                    .selectedModuleSetName(event.purpose)
                    ?.takeIf { selectedName -> selectedName.isNotBlank() && sets.any { it.name == selectedName } },
                defaultSetName = event.defaultSetName,
            )
        }
    }

    /**
     * Keeps the purpose chosen by Open. The current draft selection survives if it still names a
     * set; otherwise it falls back to the stored selection, and to null if that is also invalid.
     */
    private fun profileContentChanged(profilePrefs: ProfilePrefs) {
        val current = stateFlow.value
        val sets = profilePrefs.moduleSets(current.purpose)
        updateState {
            copy(
                profilePrefs = profilePrefs,
                sets = sets,
                draftSelectedName = current.draftSelectedName
                    ?.takeIf { selectedName -> selectedName.isNotBlank() && sets.any { it.name == selectedName } }
                    ?: profilePrefs.selectedModuleSetName(current.purpose)
                        ?.takeIf { selectedName -> selectedName.isNotBlank() && sets.any { it.name == selectedName } },
            )
        }
    }

    /**
     * The default name is made unique against the existing sets of this kind. For example, default
     * "Set" with "Set" and "Set 2" present gives "Set 3". A null editorOriginalName marks the
     * draft as new for applyEditor.
     */
    private fun startCreate() {
        val current = stateFlow.value
        val defaultSetName = current.defaultSetName
        val name = uniqueSetName(defaultSetName, current.sets.map { it.name }.toSet())
        val newSet = ModuleSet(current.purpose.moduleKind(), name, moduleAbbreviations = emptyList())
        updateState {
            copy(
                phase = BibleModuleSetForComparisonPhase.EDIT_SET,
                editorOriginalName = null,
                editorDraft = newSet,
                selectSuggestedSetNameOnAppear = true,
            )
        }
    }

    /**
     * The original name lets applyEditor find the set to replace and leave it out of the name
     * collision check; the multi-selection is cleared on entry.
     */
    private fun startEdit(moduleSet: ModuleSet) {
        updateState {
            copy(
                phase = BibleModuleSetForComparisonPhase.EDIT_SET,
                mutateSelectedNames = emptySet(),
                editorOriginalName = moduleSet.name,
                editorDraft = moduleSet,
                selectSuggestedSetNameOnAppear = false,
            )
        }
    }

    /**
     * Discards the draft without sending any command, so nothing is persisted.
     */
    private fun dismissEditor() {
        updateState {
            copy(
                phase = BibleModuleSetForComparisonPhase.LIST,
                editorOriginalName = null,
                editorDraft = null,
                selectSuggestedSetNameOnAppear = false,
            )
        }
    }

    private fun applyEditor(draft: ModuleSet) {
        val current = stateFlow.value
        val originalName = current.editorOriginalName
        // A name that is blank after trimming falls back to the original name when editing, or to
        // the default name when creating. For example, "  " while editing "Morning" becomes
        // "Morning".
        val baseName = draft.name.trim().ifBlank { originalName ?: current.defaultSetName }
        // The original name is removed from the taken names, so saving an edited set under its own
        // name keeps "Morning" instead of giving "Morning 2". Only sets of this purpose's kind are
        // checked, since sets is already filtered.
        val uniqueName = uniqueSetName(baseName, current.sets
            .map { it.name }
            .filterNot { it == originalName }
            .toSet())
        // distinct drops repeated abbreviations and keeps the first occurrence of each in order.
        val updatedDraft = draft.copy(name = uniqueName, moduleAbbreviations = draft.moduleAbbreviations.distinct())
        val profilePrefs = current.profilePrefs
        // A new set is appended; an edited one replaces the set of the same kind with its original name.
        val updatedProfile = if (originalName == null) {
            profilePrefs.copy(
                modules = profilePrefs.modules.copy(
                    moduleSets = profilePrefs.modules.moduleSets + updatedDraft,
                ),
            )
        } else {
            profilePrefs.copy(
                modules = profilePrefs.modules.copy(
                    moduleSets = profilePrefs.modules.moduleSets.map { moduleSet ->
                        if (moduleSet.kind == current.purpose.moduleKind() && moduleSet.name == originalName) {
                            updatedDraft
                        } else {
                            moduleSet
                        }
                    },
                ),
            )
        }
        // The same updated profile is both sent for persisting and used as local state, so the
        // list shows the change without waiting for a ProfilePrefsChanged event.
        commandsChannel.trySend(BibleModuleSetForComparisonUiCommand.PersistProfilePrefs(updatedProfile))
        updateState {
            copy(
                profilePrefs = updatedProfile,
                phase = BibleModuleSetForComparisonPhase.LIST,
                sets = updatedProfile.moduleSets(current.purpose),
                draftSelectedName = uniqueName,
                editorOriginalName = null,
                editorDraft = null,
                selectSuggestedSetNameOnAppear = false,
            )
        }
    }

    /**
     * Writes the chosen name into the preferences for the current purpose and turns on set-based
     * selection. Local state is not changed here; the host gets PersistProfilePrefs and then
     * SetSelected, both carrying the same profile.
     */
    private fun applySetSelection(name: String) {
        val current = stateFlow.value
        val profilePrefs = current.profilePrefs
        val updatedProfile = when (current.purpose) {
            BibleModuleSetSelectionPurpose.COMPARISON -> profilePrefs.withVersesInDifferentModulesPreferences(
                VersesInDifferentModulesPreferences.from(profilePrefs)
                    .copy(selectionFromModuleSet = true, moduleSetName = name),
            )
            BibleModuleSetSelectionPurpose.SEARCH -> profilePrefs.withBibleSearchPreferences(
                BibleSearchPreferences.from(profilePrefs)
                    .copy(moduleSetName = name, moduleSelectionMode = ModuleSelectionForSearchMode.SET),
            )
            BibleModuleSetSelectionPurpose.COMMENTARIES_FOR_VERSE -> profilePrefs.withCommentaryForVersePreferences(
                CommentaryForVersePreferences.from(profilePrefs)
                    .copy(selectionFromModuleSet = true, moduleSetName = name),
            )
            BibleModuleSetSelectionPurpose.COMMENTARIES_SEARCH -> profilePrefs.withCommentarySearchPreferences(
                CommentarySearchPreferences.from(profilePrefs)
                    .copy(moduleSelectionMode = ModuleSelectionForSearchMode.SET, moduleSetName = name),
            )
            BibleModuleSetSelectionPurpose.DICTIONARIES_SEARCH -> profilePrefs.withDictionarySearchPreferences(
                DictionarySearchPreferences.from(profilePrefs)
                    .copy(moduleSelectionMode = ModuleSelectionForSearchMode.SET, moduleSetName = name),
            )
        }
        commandsChannel.trySend(BibleModuleSetForComparisonUiCommand.PersistProfilePrefs(updatedProfile))
        commandsChannel.trySend(BibleModuleSetForComparisonUiCommand.SetSelected(updatedProfile))
    }

    /**
     * Turns off set-based selection for the current purpose, or sets the mode to CURRENT, and
     * leaves the stored set name in place, so a later reopen can still preselect it.
     */
    private fun switchToAllModules() {
        val current = stateFlow.value
        val profilePrefs = current.profilePrefs
        val updatedProfile = when (current.purpose) {
            BibleModuleSetSelectionPurpose.COMPARISON -> profilePrefs.withVersesInDifferentModulesPreferences(
                VersesInDifferentModulesPreferences.from(profilePrefs).copy(selectionFromModuleSet = false),
            )
            BibleModuleSetSelectionPurpose.SEARCH -> profilePrefs.withBibleSearchPreferences(
                BibleSearchPreferences.from(profilePrefs)
                    .copy(moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT),
            )
            BibleModuleSetSelectionPurpose.COMMENTARIES_FOR_VERSE -> profilePrefs.withCommentaryForVersePreferences(
                CommentaryForVersePreferences.from(profilePrefs).copy(selectionFromModuleSet = false),
            )
            BibleModuleSetSelectionPurpose.COMMENTARIES_SEARCH -> profilePrefs.withCommentarySearchPreferences(
                CommentarySearchPreferences.from(profilePrefs)
                    .copy(moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT),
            )
            BibleModuleSetSelectionPurpose.DICTIONARIES_SEARCH -> profilePrefs.withDictionarySearchPreferences(
                DictionarySearchPreferences.from(profilePrefs)
                    .copy(moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT),
            )
        }
        commandsChannel.trySend(BibleModuleSetForComparisonUiCommand.PersistProfilePrefs(updatedProfile))
        commandsChannel.trySend(BibleModuleSetForComparisonUiCommand.SwitchToAllModules(updatedProfile))
    }

    /**
     * May return null or blank, so callers check it against the existing sets before using it.
     */
    private fun ProfilePrefs.selectedModuleSetName(purpose: BibleModuleSetSelectionPurpose): String? =
        when (purpose) {
            BibleModuleSetSelectionPurpose.COMPARISON -> VersesInDifferentModulesPreferences.from(this).moduleSetName
            BibleModuleSetSelectionPurpose.SEARCH -> BibleSearchPreferences.from(this).moduleSetName
            BibleModuleSetSelectionPurpose.COMMENTARIES_FOR_VERSE -> CommentaryForVersePreferences.from(this).moduleSetName
            BibleModuleSetSelectionPurpose.COMMENTARIES_SEARCH -> CommentarySearchPreferences.from(this).moduleSetName
            BibleModuleSetSelectionPurpose.DICTIONARIES_SEARCH -> DictionarySearchPreferences.from(this).moduleSetName
        }

    /**
     * The phase changes at once with modulesLoading set. installedModules keeps its previous list
     * until the load replaces it.
     */
    private fun openAddModules() {
        updateState {
            copy(
                phase = BibleModuleSetForComparisonPhase.ADD_MODULES,
                modulesLoading = true,
            )
        }
        loadInstalledModules()
    }

    private fun loadInstalledModules() {
        // Cancelling the previous job keeps a slower, older load from overwriting a newer result.
        modulesLoadJob?.cancel()
        modulesLoadJob = scope.launch {
            // Any failure while listing modules leaves the list empty.
            val installedModules = runCatching {
                // The purpose is read when the coroutine runs, not when the load is requested.
                moduleCatalogRepository.listInstalledModules(stateFlow.value.purpose.moduleKind())
            }.getOrElse {
                // Cancellation is rethrown so that a cancelled load stops instead of storing an
                // empty list.
                if (it is CancellationException) throw it
                emptyList()
            }
            updateState { copy(installedModules = installedModules, modulesLoading = false) }
        }
    }

    /**
     * stillExcluded holds the installed modules the user left out. Every other installed module
     * not already in the draft is appended. For example, draft [A], installed [A, B, C] and
     * stillExcluded [C] give [A, B]. Nothing happens when there is no draft.
     */
    private fun addModulesConfirmed(stillExcluded: List<String>) {
        val current = stateFlow.value
        val draft = current.editorDraft ?: return
        val existing = draft.moduleAbbreviations.toSet()
        val selected = current.installedModules
            .filterNot { it.abbreviation in existing }
            .map { it.abbreviation }
            .filterNot { it in stillExcluded.toSet() }
        updateState {
            copy(
                editorDraft = draft.copy(moduleAbbreviations = (draft.moduleAbbreviations + selected).distinct()),
                phase = BibleModuleSetForComparisonPhase.EDIT_SET,
            )
        }
    }

    private fun cancelAddModules() {
        updateState { copy(phase = BibleModuleSetForComparisonPhase.EDIT_SET) }
    }

    /**
     * Removes every set of the current kind whose name is pending, then persists. Nothing happens
     * when no delete is pending.
     */
    private fun confirmDelete() {
        val current = stateFlow.value
        val pendingDeleteNames = current.deleteConfirmNames ?: return
        val updatedProfile = current.profilePrefs.copy(
            modules = current.profilePrefs.modules.copy(
                moduleSets = current.profilePrefs.modules.moduleSets.filterNot { moduleSet ->
                    moduleSet.kind == current.purpose.moduleKind() && moduleSet.name in pendingDeleteNames
                },
            ),
        )
        commandsChannel.trySend(BibleModuleSetForComparisonUiCommand.PersistProfilePrefs(updatedProfile))
        // A selection that pointed at a deleted set is cleared; a null selection stays null.
        val draftSelectedName = current.draftSelectedName.takeUnless { pendingDeleteNames.contains(it) }
        // Deleting from the editor returns to the list and drops the draft; a delete from any
        // other phase keeps that phase and the editor fields.
        val nextPhase = if (current.phase == BibleModuleSetForComparisonPhase.EDIT_SET) {
            BibleModuleSetForComparisonPhase.LIST
        } else {
            current.phase
        }
        updateState {
            copy(
                profilePrefs = updatedProfile,
                phase = nextPhase,
                sets = updatedProfile.moduleSets(current.purpose),
                draftSelectedName = draftSelectedName,
                mutateSelectedNames = emptySet(),
                deleteConfirmNames = null,
                editorOriginalName = if (nextPhase == BibleModuleSetForComparisonPhase.LIST) {
                    null
                } else {
                    editorOriginalName
                },
                editorDraft = if (nextPhase == BibleModuleSetForComparisonPhase.LIST) {
                    null
                } else {
                    editorDraft
                },
            )
        }
    }

    /**
     * Only emits the command; the state is left as it is.
     */
    private fun dismiss() {
        commandsChannel.trySend(BibleModuleSetForComparisonUiCommand.Dismissed)
    }

    /**
     * Only stops the module load; the scope and the state remain, so a later Open can reuse this
     * instance.
     */
    private fun close() {
        modulesLoadJob?.cancel()
        modulesLoadJob = null
    }

    /**
     * MutableStateFlow.update applies the transform in a compare-and-set loop and may run it more
     * than once under contention, so transforms must not have side effects.
     */
    private inline fun updateState(transform: BibleModuleSetForComparisonState.() -> BibleModuleSetForComparisonState) {
        stateFlow.update(transform)
    }

    /**
     * Sorting uses lowercase names, so case does not affect order; sortedBy is stable, so names
     * equal ignoring case keep their stored order.
     */
    private fun ProfilePrefs.moduleSets(purpose: BibleModuleSetSelectionPurpose): List<ModuleSet> =
        modules.moduleSets
            .filter { it.kind == purpose.moduleKind() }
            .sortedBy { it.name.lowercase() }

    /**
     * COMPARISON and SEARCH share BIBLE, and both commentary purposes share COMMENTARY, so these
     * pairs see and edit the same sets.
     */
    private fun BibleModuleSetSelectionPurpose.moduleKind(): ModuleKind =
        when (this) {
            BibleModuleSetSelectionPurpose.COMPARISON,
            BibleModuleSetSelectionPurpose.SEARCH -> ModuleKind.BIBLE
            BibleModuleSetSelectionPurpose.COMMENTARIES_FOR_VERSE,
            BibleModuleSetSelectionPurpose.COMMENTARIES_SEARCH -> ModuleKind.COMMENTARY
            BibleModuleSetSelectionPurpose.DICTIONARIES_SEARCH -> ModuleKind.DICTIONARY
        }

    // Taken names get the first free numeric suffix, starting at 2.
    private fun uniqueSetName(baseName: String, existingNames: Set<String>): String {
        // For example, "Set" with "Set", "Set 2" and "Set 4" taken gives "Set 3". The sequence
        // never ends, but existingNames is finite, so first always finds a free name.
        if (baseName !in existingNames) return baseName
        return generateSequence(2) { it + 1 }
            .map { "$baseName $it" }
            .first { it !in existingNames }
    }
}
