/*
 * Holds the module picker's screen state for one module kind and turns UI events into state
 * changes and one-way commands. Events enter through onEvent, and edits to the stored profile
 * preferences go through updateProfileContent. That method rewrites profilePrefs in the state flow
 * and sends a PersistProfilePrefs command so the host can save it. The private extensions below
 * read and rewrite the per-kind parts of ProfilePrefs: module sets, hidden module abbreviations,
 * and selection preferences (tab, language and chosen set). The set editor works on a draft kept
 * in state, with editingSetName marking the stored set it came from, and draft edits reach the
 * profile only on apply or delete.
 */
package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.moduleselection.HiddenModules
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSelectionPreferences
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSelectionTab
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * Returns every module set of the given kind in stored order; set-name uniqueness checks are built
 * on this list.
 */
private fun ProfilePrefs.moduleSetsForKind(kind: ModuleKind): List<ModuleSet> =
    modules.moduleSets.filter { it.kind == kind }

/**
 * Reads only the first hidden-modules entry for the kind; when there is no entry, the result is an
 * empty set.
 */
private fun ProfilePrefs.hiddenModuleAbbreviations(kind: ModuleKind): Set<String> =
    modules.hiddenModules
        .firstOrNull { it.kind == kind }
        .let { hiddenModules -> hiddenModules?.moduleAbbreviations ?: emptyList() }
        .toSet()

/**
 * Falls back to a fresh ModuleSelectionPreferences for the kind when none is stored, since default
 * preferences are never written to the profile.
 */
private fun ProfilePrefs.moduleSelectionPreferences(kind: ModuleKind): ModuleSelectionPreferences =
    modules.moduleSelectionPreferences
        .firstOrNull { it.kind == kind }
        ?: ModuleSelectionPreferences(kind = kind)

/**
 * Replaces the kind's hidden-modules entry: any existing entry for the kind is removed, and one is
 * appended holding the abbreviations sorted case-insensitively, so {"kjv", "ASV"} is stored as
 * ["ASV", "kjv"]. An empty set leaves no entry at all, which hiddenModuleAbbreviations reads back
 * as empty.
 */
private fun ProfilePrefs.withHiddenModuleAbbreviations(
    kind: ModuleKind,
    abbreviations: Set<String>,
): ProfilePrefs =
    copy(
        modules = modules.copy(
            hiddenModules = modules.hiddenModules.filterNot { it.kind == kind } +
                if (abbreviations.isEmpty()) {
                    emptyList()
                } else {
                    listOf(
                        HiddenModules(
                            kind = kind,
                            moduleAbbreviations = abbreviations.sortedWith(String.CASE_INSENSITIVE_ORDER),
                        ),
                    )
                },
        ),
    )

/**
 * Writes the kind's selection preferences by dropping any stored entry for that kind and appending
 * the normalized one. Normalizing comes first so that a blank language or set name counts toward
 * isDefault; for example, LIST mode with language " " and no set leaves no entry.
 */
private fun ProfilePrefs.withModuleSelectionPreferences(
    kind: ModuleKind,
    preferences: ModuleSelectionPreferences,
): ProfilePrefs {
    // Blank values are stored as null; default preferences are not stored at all.
    val normalizedPreferences = preferences.copy(
        language = preferences.language?.takeIf { it.isNotBlank() },
        selectedSetName = preferences.selectedSetName?.takeIf { it.isNotBlank() },
    )
    return copy(
        modules = modules.copy(
            moduleSelectionPreferences = modules.moduleSelectionPreferences.filterNot { it.kind == kind } +
                if (normalizedPreferences.isDefault()) {
                    emptyList()
                } else {
                    listOf(normalizedPreferences)
                },
        ),
    )
}

/**
 * Defines the preferences kept out of storage: the LIST tab with no language and no chosen set.
 */
private fun ModuleSelectionPreferences.isDefault(): Boolean =
    mode == ModuleSelectionTab.LIST &&
        language == null &&
        selectedSetName == null

/**
 * Maps the stored tab to the view tab, and the function below is its inverse; both whens are
 * exhaustive, so a new constant on either enum must be handled in both.
 */
private fun ModuleSelectionTab.toModuleSelectionViewTab(): ModuleSelectionViewTab =
    when (this) {
        ModuleSelectionTab.LIST -> ModuleSelectionViewTab.INSTALLED_MODULES
        ModuleSelectionTab.SET -> ModuleSelectionViewTab.MODULE_SETS
    }

private fun ModuleSelectionViewTab.toModuleSelectionTab(): ModuleSelectionTab =
    when (this) {
        ModuleSelectionViewTab.INSTALLED_MODULES -> ModuleSelectionTab.LIST
        ModuleSelectionViewTab.MODULE_SETS -> ModuleSelectionTab.SET
    }

/**
 * Returns baseName if it is free; otherwise it appends the first free number counting up from 2,
 * so "Set" with {"Set", "Set 2"} gives "Set 3". Names compare exactly, case included, and the
 * unbounded sequence stops because existingNames is finite.
 */
internal fun uniqueModuleSetName(
    baseName: String,
    existingNames: Set<String>,
): String {
    if (baseName !in existingNames) return baseName
    return generateSequence(2) { index -> index + 1 }
        .map { index -> "$baseName $index" }
        .first { candidate -> candidate !in existingNames }
}

/**
 * Returns a new list with the item moved and the items between shifting over: [a, b, c].moved(0,
 * 2) removes a and then inserts it at index 2, giving [b, c, a]. An out-of-range index or equal
 * indices return the receiver unchanged.
 */
internal fun List<String>.moved(fromIndex: Int, toIndex: Int): List<String> {
    if (fromIndex !in indices || toIndex !in indices || fromIndex == toIndex) return this
    return toMutableList().apply {
        val item = removeAt(fromIndex)
        add(toIndex, item)
    }
}

class ModuleSelectionViewModel {
    private val stateFlow = MutableStateFlow(ModuleSelectionState())
    /**
     * Buffered channel for one-shot commands; emitCommand uses trySend, which never suspends, so a
     * send to a full buffer fails instead of waiting.
     */
    private val commandsChannel = Channel<ModuleSelectionUiCommand>(capacity = Channel.BUFFERED)

    val state: StateFlow<ModuleSelectionState> = stateFlow.asStateFlow()
    /**
     * receiveAsFlow hands each command to only one collector, and commands sent before collection
     * starts wait in the buffer.
     */
    val commands: Flow<ModuleSelectionUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Handles each event synchronously. Handlers that change a selection first update state and
     * then call updateSelectionPreferences, whose default arguments read the just-updated state.
     */
    fun onEvent(event: ModuleSelectionUiEvent) {
        when (event) {
            is ModuleSelectionUiEvent.Open -> open(event)
            is ModuleSelectionUiEvent.ProfilePrefsChanged -> {
                // Taken before the state is overwritten so the old preferences can still be passed
                // on.
                val previousProfilePrefs = stateFlow.value.profilePrefs
                stateFlow.updateModuleSelection { copy(profilePrefs = event.profilePrefs) }
                // The incoming preferences may have removed the chosen set; in that case
                // reconciling clears the selection and persists the cleared value.
                reconcileSelectedSetName(previousProfilePrefs, event.profilePrefs)
            }
            is ModuleSelectionUiEvent.ModulesChanged -> stateFlow.updateModuleSelection {
                copy(modules = event.modules, loadingMessage = event.loadingMessage)
            }
            is ModuleSelectionUiEvent.Close -> Unit
            is ModuleSelectionUiEvent.QueryChanged -> stateFlow.updateModuleSelection {
                copy(query = event.query)
            }
            is ModuleSelectionUiEvent.LanguageMenuExpandedChanged -> stateFlow.updateModuleSelection {
                copy(languageMenuExpanded = event.expanded)
            }
            is ModuleSelectionUiEvent.ShowAllInstalledModulesChanged -> stateFlow.updateModuleSelection {
                copy(showAllInstalledModules = event.showAll)
            }
            is ModuleSelectionUiEvent.ModeChanged -> {
                stateFlow.updateModuleSelection { copy(mode = event.mode) }
                // Only the mode is passed; language and set name default to the values now in
                // state, so all three are written together.
                updateSelectionPreferences(nextMode = event.mode)
            }
            is ModuleSelectionUiEvent.LanguageSelected -> {
                stateFlow.updateModuleSelection { copy(selectedLanguage = event.language) }
                updateSelectionPreferences(nextLanguage = event.language)
            }
            is ModuleSelectionUiEvent.SelectedSetChanged -> {
                stateFlow.updateModuleSelection { copy(selectedSetName = event.setName) }
                updateSelectionPreferences(nextSelectedSetName = event.setName)
            }
            is ModuleSelectionUiEvent.SetMenuExpandedChanged -> stateFlow.updateModuleSelection {
                copy(setMenuExpanded = event.expanded)
            }
            is ModuleSelectionUiEvent.StartVisibilityEdit -> {
                // Seeds the editing draft from the stored hidden list, so an edit always starts
                // from what is saved rather than from an earlier draft.
                val hiddenAbbreviations = stateFlow.value.profilePrefs.hiddenModuleAbbreviations(
                    kind = stateFlow.value.kind,
                )
                stateFlow.updateModuleSelection {
                    copy(hiddenModuleEditDraft = hiddenAbbreviations)
                }
            }
            is ModuleSelectionUiEvent.ApplyVisibilityEdit -> {
                // Persists the new hidden list for the current kind, then closes the editor by
                // clearing the draft; an empty set removes the kind's entry.
                updateProfileContent { content ->
                    content.withHiddenModuleAbbreviations(
                        kind = stateFlow.value.kind,
                        abbreviations = event.hiddenAbbreviations,
                    )
                }
                stateFlow.updateModuleSelection {
                    copy(hiddenModuleEditDraft = null)
                }
            }
            is ModuleSelectionUiEvent.CancelVisibilityEdit -> stateFlow.updateModuleSelection {
                copy(hiddenModuleEditDraft = null)
            }
            is ModuleSelectionUiEvent.CreateModuleSet -> createModuleSet()
            is ModuleSelectionUiEvent.EditSet -> startEditingSet(event.moduleSet)
            is ModuleSelectionUiEvent.DraftSetChanged -> stateFlow.updateModuleSelection {
                copy(moduleSetEditorDraft = event.moduleSet)
            }
            is ModuleSelectionUiEvent.ApplyModuleSet -> applyModuleSet()
            is ModuleSelectionUiEvent.DeleteModuleSet -> deleteModuleSet()
            is ModuleSelectionUiEvent.DismissModuleSetEditor -> dismissModuleSetEditor()
            is ModuleSelectionUiEvent.DismissModuleSetEditorLayer -> dismissModuleSetEditorLayer()
            is ModuleSelectionUiEvent.ModuleSetEditorScreenChanged -> stateFlow.updateModuleSelection {
                copy(moduleSetEditorScreen = event.screen)
            }
            is ModuleSelectionUiEvent.SuggestedSetNameSelectionConsumed -> stateFlow.updateModuleSelection {
                copy(selectSuggestedSetNameOnAppear = false)
            }
            is ModuleSelectionUiEvent.SelectedAddAbbreviationsChanged -> stateFlow.updateModuleSelection {
                copy(selectedAddAbbreviations = event.abbreviations)
            }
            is ModuleSelectionUiEvent.ApplyAddModules -> applyAddModules()
            is ModuleSelectionUiEvent.DismissAddModules -> dismissAddModules()
            is ModuleSelectionUiEvent.ModuleSelected -> emitCommand(
                ModuleSelectionUiCommand.ModuleSelected(event.module),
            )
            is ModuleSelectionUiEvent.DownloadMoreModules -> emitCommand(
                ModuleSelectionUiCommand.OpenModuleManagement,
            )
            is ModuleSelectionUiEvent.DismissRequested -> handleDismissRequested()
        }
    }

    /**
     * Replaces the whole state, dropping any earlier drafts, query or menu flags, and restores
     * tab, language and set from the stored preferences for the kind.
     */
    private fun open(event: ModuleSelectionUiEvent.Open) {
        val selectionPreferences = event.profilePrefs.moduleSelectionPreferences(kind = event.kind)
        stateFlow.value = ModuleSelectionState(
            title = event.title,
            kind = event.kind,
            modules = event.modules,
            markedAbbreviations = event.markedAbbreviations,
            alwaysShowMarkColumn = event.alwaysShowMarkColumn,
            selectedAbbreviation = event.selectedAbbreviation,
            profilePrefs = event.profilePrefs,
            loadingMessage = event.loadingMessage,
            showDownloadMoreModules = event.showDownloadMoreModules,
            displayLanguageCode = event.displayLanguageCode,
            defaultSetName = event.defaultSetName,
            mode = selectionPreferences.mode.toModuleSelectionViewTab(),
            selectedLanguage = selectionPreferences.language,
            selectedSetName = selectionPreferences.selectedSetName,
        )
        // The stored set name may refer to a set that no longer exists; passing the same
        // preferences as both arguments lets reconcile clear that name and persist the cleared
        // value.
        reconcileSelectedSetName(
            previousProfilePrefs = event.profilePrefs,
            nextProfilePrefs = event.profilePrefs,
        )
    }

    /**
     * Clears the selected set name when the stored preferences still point to it
     * but no module set of the current kind carries that name anymore.
     */
    private fun reconcileSelectedSetName(
        previousProfilePrefs: ProfilePrefs,
        nextProfilePrefs: ProfilePrefs,
    ) {
        val kind = stateFlow.value.kind
        // Nothing to clear when no set is chosen.
        val currentSelectedSetName = stateFlow.value.selectedSetName ?: return
        val nextSelectionPreferences = nextProfilePrefs.moduleSelectionPreferences(kind = kind)
        // Acts only when the stored preferences still hold the same name, so a selection that
        // differs from storage is left alone.
        if (nextSelectionPreferences.selectedSetName != currentSelectedSetName) return
        val selectedSetStillExists = nextProfilePrefs.moduleSetsForKind(kind).any { moduleSet ->
            moduleSet.name == currentSelectedSetName
        }
        if (selectedSetStillExists) return

        // State is cleared first; the explicit null is then written alongside the tab and language
        // that updateSelectionPreferences reads from state.
        stateFlow.updateModuleSelection { copy(selectedSetName = null) }
        updateSelectionPreferences(nextSelectedSetName = null)
    }

    /**
     * Back handling closes one layer at a time: an open hidden-modules edit is cancelled first,
     * then the set editor steps back one screen, and Dismiss is sent only when neither is open.
     */
    private fun handleDismissRequested() {
        val state = stateFlow.value
        when {
            state.hiddenModuleEditDraft != null -> stateFlow.updateModuleSelection {
                copy(hiddenModuleEditDraft = null)
            }
            state.moduleSetEditorDraft != null -> dismissModuleSetEditorLayer()
            else -> emitCommand(ModuleSelectionUiCommand.Dismiss)
        }
    }

    /**
     * Adds an empty set of the current kind with a unique name built from defaultSetName ("New set
     * 2" when "New set" exists), switches to the sets tab with it chosen and the language kept,
     * then opens it in the editor with selectSuggestedSetNameOnAppear set. The empty set is
     * persisted before any editing.
     */
    private fun createModuleSet() {
        val state = stateFlow.value
        val kind = state.kind
        val defaultSetName = state.defaultSetName
        val existingSetNames = state.profilePrefs.moduleSetsForKind(kind)
            .map(ModuleSet::name)
            .toSet()
        val newSetName = uniqueModuleSetName(
            baseName = defaultSetName,
            existingNames = existingSetNames,
        )
        val newModuleSet = ModuleSet(
            kind = kind,
            name = newSetName,
            moduleAbbreviations = emptyList(),
        )
        val nextMode = ModuleSelectionViewTab.MODULE_SETS

        // The new set and the new preferences change in one transform, so a single
        // PersistProfilePrefs command carries both.
        updateProfileContent { content ->
            val updatedModulesContent = content.modules.copy(
                moduleSets = content.modules.moduleSets + newModuleSet,
            )
            content.copy(modules = updatedModulesContent)
                .withModuleSelectionPreferences(
                    kind = kind,
                    preferences = ModuleSelectionPreferences(
                        kind = kind,
                        mode = nextMode.toModuleSelectionTab(),
                        language = state.selectedLanguage,
                        selectedSetName = newSetName,
                    ),
                )
        }
        // Mirrors the just-stored tab and set name in state so the view and storage agree.
        stateFlow.updateModuleSelection {
            copy(
                mode = nextMode,
                selectedSetName = newSetName,
            )
        }
        startEditingSet(
            moduleSet = newModuleSet,
            selectSuggestedNameOnAppear = true,
        )
    }

    /**
     * editingSetName keeps the stored name the draft started from, so apply and delete can find
     * the stored set even after the draft's name is edited. The editor always opens on EDIT_SET
     * with no modules picked for adding.
     */
    private fun startEditingSet(
        moduleSet: ModuleSet,
        selectSuggestedNameOnAppear: Boolean = false,
    ) {
        stateFlow.updateModuleSelection {
            copy(
                editingSetName = moduleSet.name,
                moduleSetEditorDraft = moduleSet,
                moduleSetEditorScreen = ModuleSetEditorScreen.EDIT_SET,
                selectSuggestedSetNameOnAppear = selectSuggestedNameOnAppear,
                selectedAddAbbreviations = emptySet(),
            )
        }
    }

    /**
     * Closes the editor and resets every editor field to its idle value; apply and delete also
     * call it once they finish.
     */
    private fun dismissModuleSetEditor() {
        stateFlow.updateModuleSelection {
            copy(
                editingSetName = null,
                moduleSetEditorDraft = null,
                moduleSetEditorScreen = ModuleSetEditorScreen.EDIT_SET,
                selectSuggestedSetNameOnAppear = false,
                selectedAddAbbreviations = emptySet(),
            )
        }
    }

    /**
     * From ADD_MODULES this returns to EDIT_SET and keeps the draft; from any other screen it
     * closes the editor and drops the unsaved draft.
     */
    private fun dismissModuleSetEditorLayer() {
        val state = stateFlow.value
        when (state.moduleSetEditorScreen) {
            ModuleSetEditorScreen.ADD_MODULES -> stateFlow.updateModuleSelection {
                copy(
                    moduleSetEditorScreen = ModuleSetEditorScreen.EDIT_SET,
                    selectedAddAbbreviations = emptySet(),
                )
            }
            else -> dismissModuleSetEditor()
        }
    }

    /**
     * Saves the draft over the stored set it came from. A blank name keeps the original; otherwise
     * the trimmed name is made unique among the kind's other sets, so keeping the same name never
     * gets a suffix. With sets A and B, renaming A to " B " stores "B 2". Duplicate abbreviations
     * are removed, keeping first occurrences.
     */
    private fun applyModuleSet() {
        val state = stateFlow.value
        val draft = state.moduleSetEditorDraft ?: return
        val kind = state.kind
        // Falls back to the draft's own name when editingSetName is null.
        val originalName = state.editingSetName ?: draft.name
        val trimmedName = draft.name.trim()
        val candidateName = trimmedName.ifBlank { originalName }
        val existingOtherNames = state.profilePrefs.moduleSetsForKind(kind)
            .filterNot { moduleSet -> moduleSet.name == originalName }
            .map(ModuleSet::name)
            .toSet()
        val uniqueName = uniqueModuleSetName(
            baseName = candidateName,
            existingNames = existingOtherNames,
        )
        val appliedDraft = draft.copy(
            name = uniqueName,
            moduleAbbreviations = draft.moduleAbbreviations.distinct(),
        )

        // Replaces matching sets in place, so list order is kept, and keeps the stored tab and
        // language while pointing the chosen set at the saved name.
        updateProfileContent { content ->
            val updatedModuleSets = content.modules.moduleSets.map { moduleSet ->
                if (moduleSet.kind == kind && moduleSet.name == originalName) {
                    appliedDraft
                } else {
                    moduleSet
                }
            }
            val updatedModulesContent = content.modules.copy(moduleSets = updatedModuleSets)
            content.copy(modules = updatedModulesContent).withModuleSelectionPreferences(
                kind = kind,
                preferences = content.moduleSelectionPreferences(kind = kind).copy(
                    selectedSetName = uniqueName,
                ),
            )
        }
        stateFlow.updateModuleSelection { copy(selectedSetName = uniqueName) }
        dismissModuleSetEditor()
    }

    /**
     * Removes every stored set of the kind that has the name the editor started from, not the
     * draft's edited name, and clears the chosen set in both storage and state.
     */
    private fun deleteModuleSet() {
        val state = stateFlow.value
        val draft = state.moduleSetEditorDraft ?: return
        val kind = state.kind
        val originalName = state.editingSetName ?: draft.name

        updateProfileContent { content ->
            val updatedModuleSets = content.modules.moduleSets.filterNot { moduleSet ->
                moduleSet.kind == kind && moduleSet.name == originalName
            }
            val updatedModulesContent = content.modules.copy(moduleSets = updatedModuleSets)
            content.copy(modules = updatedModulesContent).withModuleSelectionPreferences(
                kind = kind,
                preferences = content.moduleSelectionPreferences(kind = kind).copy(
                    selectedSetName = null,
                ),
            )
        }
        stateFlow.updateModuleSelection { copy(selectedSetName = null) }
        dismissModuleSetEditor()
    }

    /**
     * Appends the picked abbreviations after the draft's own and drops repeats, so [A, B] with {B,
     * C} gives [A, B, C]. The change stays in the draft until applyModuleSet runs. With nothing
     * picked the draft is untouched, and either way the editor returns to EDIT_SET.
     */
    private fun applyAddModules() {
        val state = stateFlow.value
        val draft = state.moduleSetEditorDraft ?: return
        if (state.selectedAddAbbreviations.isNotEmpty()) {
            stateFlow.updateModuleSelection {
                copy(
                    moduleSetEditorDraft = draft.copy(
                        moduleAbbreviations = (
                            draft.moduleAbbreviations + state.selectedAddAbbreviations.toList()
                        ).distinct(),
                    ),
                )
            }
        }
        dismissAddModules()
    }

    /**
     * Leaves the draft as it is; only the add-modules page and its picks are reset.
     */
    private fun dismissAddModules() {
        stateFlow.updateModuleSelection {
            copy(
                moduleSetEditorScreen = ModuleSetEditorScreen.EDIT_SET,
                selectedAddAbbreviations = emptySet(),
            )
        }
    }

    /**
     * The defaults are evaluated at call time from the current state, so callers pass only the
     * field that changed, after updating state. A whole new preferences entry is written for the
     * kind, and it is dropped from storage when it equals the default.
     */
    private fun updateSelectionPreferences(
        nextMode: ModuleSelectionViewTab = stateFlow.value.mode,
        nextLanguage: String? = stateFlow.value.selectedLanguage,
        nextSelectedSetName: String? = stateFlow.value.selectedSetName,
    ) {
        val kind = stateFlow.value.kind
        updateProfileContent { content ->
            content.withModuleSelectionPreferences(
                kind = kind,
                preferences = ModuleSelectionPreferences(
                    kind = kind,
                    mode = nextMode.toModuleSelectionTab(),
                    language = nextLanguage,
                    selectedSetName = nextSelectedSetName,
                ),
            )
        }
    }

    /**
     * The transform runs on a snapshot of the current profile, and its result is both stored in
     * state and sent for saving; the command carries the full preferences, not a diff.
     */
    private fun updateProfileContent(transform: (ProfilePrefs) -> ProfilePrefs) {
        val updatedProfilePrefs = transform(stateFlow.value.profilePrefs)
        stateFlow.updateModuleSelection {
            copy(profilePrefs = updatedProfilePrefs)
        }
        emitCommand(ModuleSelectionUiCommand.PersistProfilePrefs(updatedProfilePrefs))
    }

    /**
     * update retries when the state changes concurrently, so the transform may run more than once
     * and must only compute a new state.
     */
    private fun MutableStateFlow<ModuleSelectionState>.updateModuleSelection(
        transform: ModuleSelectionState.() -> ModuleSelectionState,
    ) {
        update { it.transform() }
    }

    private fun emitCommand(command: ModuleSelectionUiCommand) {
        commandsChannel.trySend(command)
    }
}
