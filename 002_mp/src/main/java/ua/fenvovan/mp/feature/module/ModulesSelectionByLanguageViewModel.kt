/*
 * Keeps an editable draft of excluded module abbreviations, along with the set of expanded
 * language groups, and changes them in response to UI events. Every event enters through onEvent,
 * which passes it to a private handler that replaces the immutable state through updateState. Open
 * loads the modules and resets the draft. Confirm and Cancel leave state alone and send one-shot
 * commands on a buffered channel instead.
 */
package ua.fenvovan.mp.feature.module

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class ModulesSelectionByLanguageViewModel {
    /**
     * The only writable copy of the state; callers observe it read-only through state.
     */
    private val stateFlow = MutableStateFlow(ModulesSelectionByLanguageState())
    val state: StateFlow<ModulesSelectionByLanguageState> = stateFlow.asStateFlow()

    /**
     * Buffered, so commands sent before anyone collects are kept; receiveAsFlow hands each command
     * to only one collector.
     */
    private val commandsChannel = Channel<ModulesSelectionByLanguageUiCommand>(Channel.BUFFERED)
    val commands: Flow<ModulesSelectionByLanguageUiCommand> = commandsChannel.receiveAsFlow()

    fun onEvent(event: ModulesSelectionByLanguageUiEvent) {
        when (event) {
            is ModulesSelectionByLanguageUiEvent.Open -> open(event)
            // Close is accepted but changes nothing and sends no command.
            ModulesSelectionByLanguageUiEvent.Close -> Unit
            is ModulesSelectionByLanguageUiEvent.ToggleLanguageExpansion -> {
                toggleLanguageExpansion(event.languageCode)
            }
            is ModulesSelectionByLanguageUiEvent.ToggleAbbreviation -> {
                toggleAbbreviation(event.abbreviation)
            }
            is ModulesSelectionByLanguageUiEvent.SetLanguageSelected -> {
                setLanguageSelected(event.languageCode, event.selected)
            }
            is ModulesSelectionByLanguageUiEvent.SetAllSelected -> {
                setAllSelected(event.selected)
            }
            ModulesSelectionByLanguageUiEvent.Confirm -> confirm()
            ModulesSelectionByLanguageUiEvent.Cancel -> dismiss()
        }
    }

    private fun open(event: ModulesSelectionByLanguageUiEvent.Open) {
        val current = stateFlow.value
        // Same input as already shown: keep the current draft selection.
        if (
            current.title == event.title &&
            current.modules == event.modules &&
            current.initiallyExcludedAbbreviations == event.initiallyExcludedAbbreviations &&
            current.loading == event.loading &&
            current.modules.isNotEmpty()
        ) {
            return
        }

        // ifBlank turns a whitespace-only code such as "  " into "", so it joins the empty-code
        // group; setLanguageSelected matches codes the same way.
        val languageCodes = event.modules.map { it.language.ifBlank { "" } }.toSet()
        // Reopening with different input drops unconfirmed edits and restarts the draft from the
        // initial exclusions.
        updateState { state ->
            state.copy(
                title = event.title,
                modules = event.modules,
                initiallyExcludedAbbreviations = event.initiallyExcludedAbbreviations,
                loading = event.loading,
                // A single language group starts expanded.
                expandedLanguages = if (languageCodes.size == 1) languageCodes else emptySet(),
                draftExcluded = event.initiallyExcludedAbbreviations
            )
        }
    }

    /**
     * Flips one code in or out of the expanded set; the code is not checked against the loaded
     * modules.
     */
    private fun toggleLanguageExpansion(languageCode: String) {
        updateState { state ->
            val expanded = state.expandedLanguages
            state.copy(
                expandedLanguages = if (languageCode in expanded) {
                    expanded - languageCode
                } else {
                    expanded + languageCode
                }
            )
        }
    }

    /**
     * Membership in draftExcluded means deselected, so this flips one module's selection.
     */
    private fun toggleAbbreviation(abbreviation: String) {
        updateState { state ->
            val excluded = state.draftExcluded
            state.copy(
                draftExcluded = if (abbreviation in excluded) {
                    excluded - abbreviation
                } else {
                    excluded + abbreviation
                }
            )
        }
    }

    /**
     * Example: modules A(en), B(en), C(uk); selected=false for "en" adds {A, B} to the draft,
     * while selected=true removes them and leaves C untouched.
     */
    private fun setLanguageSelected(languageCode: String, selected: Boolean) {
        val abbreviations = stateFlow.value.modules
            .filter { it.language.ifBlank { "" } == languageCode }
            .map { it.abbreviation }
            .toSet()

        updateState { state ->
            state.copy(
                draftExcluded = if (selected) {
                    state.draftExcluded - abbreviations
                } else {
                    state.draftExcluded + abbreviations
                }
            )
        }
    }

    /**
     * Deselecting replaces the draft with every loaded abbreviation; selecting clears it.
     */
    private fun setAllSelected(selected: Boolean) {
        val allAbbreviations = stateFlow.value.modules
            .map { it.abbreviation }
            .toSet()

        updateState { state ->
            state.copy(
                draftExcluded = if (selected) {
                    emptySet()
                } else {
                    allAbbreviations
                }
            )
        }
    }

    private fun confirm() {
        // Sorted so the emitted list has a stable order; the draft stays in state after sending.
        val excluded = stateFlow.value.draftExcluded.sorted()
        commandsChannel.trySend(
            ModulesSelectionByLanguageUiCommand.Confirmed(excluded)
        )
    }

    /**
     * The draft is kept, so a later Open with identical input restores it.
     */
    private fun dismiss() {
        commandsChannel.trySend(ModulesSelectionByLanguageUiCommand.Dismissed)
    }

    private fun updateState(
        transform: (ModulesSelectionByLanguageState) -> ModulesSelectionByLanguageState
    ) {
        // update may rerun transform under contention, so transforms must have no side effects.
        stateFlow.update(transform)
    }
}
