/*
 * Runs a picker for choosing which installed commentary modules are excluded for a verse. Events
 * enter through onEvent. Open stores the profile prefs in state and starts a background load that
 * tags each installed commentary module as a footnote module or not, then publishes the list.
 * Confirm, Cancel and SwitchToModuleSets send one-shot commands, including PersistProfilePrefs, so
 * saving is left to whoever collects commands. Confirm and SwitchToModuleSets read the prefs that
 * Open put in state.
 */
package ua.fenvovan.mp.feature.commentary

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.commentary.CommentaryForVersePreferences
import ua.fenvovan.mp.domain.profile.commentary.withCommentaryForVersePreferences

class CommentaryModulesForVerseViewModel(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val commentaryRepository: CommentaryRepository,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * SupervisorJob stops one failed load from cancelling the scope, so later Open events can
     * still launch loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(CommentaryModulesForVerseState())
    val state: StateFlow<CommentaryModulesForVerseState> = stateFlow.asStateFlow()

    /**
     * Commands are sent with trySend, so senders never suspend, and receiveAsFlow gives each
     * command to a single collector.
     */
    private val commandsChannel = Channel<CommentaryModulesForVerseUiCommand>(Channel.BUFFERED)
    val commands: Flow<CommentaryModulesForVerseUiCommand> = commandsChannel.receiveAsFlow()

    private var loadJob: Job? = null
    private var includeFootnoteModules: Boolean = false

    fun onEvent(event: CommentaryModulesForVerseUiEvent) {
        when (event) {
            is CommentaryModulesForVerseUiEvent.Open -> open(event.profilePrefs)
            CommentaryModulesForVerseUiEvent.Close -> close()
            is CommentaryModulesForVerseUiEvent.Confirm -> confirm(event)
            CommentaryModulesForVerseUiEvent.Cancel -> {
                commandsChannel.trySend(CommentaryModulesForVerseUiCommand.Cancelled)
            }
            CommentaryModulesForVerseUiEvent.SwitchToModuleSets -> switchToModuleSets()
        }
    }

    private fun open(profilePrefs: ProfilePrefs) {
        updateState {
            it.copy(
                profilePrefs = profilePrefs,
                loading = true,
            )
        }
        loadModules()
    }

    private fun loadModules() {
        // Cancelling the previous load first means a slow earlier load cannot overwrite the list
        // from a newer Open.
        loadJob?.cancel()
        loadJob = scope.launch {
            // A failed catalog lookup shows an empty list instead of failing the load
            val modules = runCatching {
                moduleCatalogRepository.listInstalledModules(ModuleKind.COMMENTARY)
            }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            val entries = modules.map { module ->
                val info = commentaryRepository.readModuleInfo(module.abbreviation)
                CommentaryModuleSelectionEntry(
                    module = module,
                    isFootnoteModule = info?.footnotes == true,
                )
            }
            // A cancelled load never reaches this step, so loading stays true until a later load
            // finishes.
            updateState {
                it.copy(
                    modules = entries,
                    loading = false,
                )
            }
        }
    }

    /**
     * Example: stored exclusions {A, F}, where F is a footnote module, the toggle is off and the
     * event excludes [B]. The hidden set is {F}, so the result is [B, F]. That differs from {A,
     * F}, so it is persisted. With the toggle on, the result is just [B].
     */
    private fun confirm(event: CommentaryModulesForVerseUiEvent.Confirm) {
        val profilePrefs = stateFlow.value.profilePrefs
        val commentaryPrefs = CommentaryForVersePreferences.from(profilePrefs)
        val initiallyExcluded = commentaryPrefs.excludedModuleAbbreviations.toSet()
        includeFootnoteModules = event.includeFootnoteModules
        // With the footnote toggle off the picker does not list footnote modules, so their stored
        // exclusions are kept.
        val hiddenFootnoteAbbreviations = stateFlow.value.modules
            .filter { !event.includeFootnoteModules && it.isFootnoteModule }
            .map { it.module.abbreviation }
            .toSet()
        val excludedAbbreviations = event.excludedAbbreviations + initiallyExcluded.intersect(hiddenFootnoteAbbreviations)
        // The comparison uses sets, so a change in order or a duplicate alone does not persist
        // anything.
        if (excludedAbbreviations.toSet() != initiallyExcluded) {
            commandsChannel.trySend(
                CommentaryModulesForVerseUiCommand.PersistProfilePrefs(
                    profilePrefs.withCommentaryForVersePreferences(
                        commentaryPrefs.copy(
                            excludedModuleAbbreviations = excludedAbbreviations,
                        ),
                    ),
                ),
            )
        }
        // Confirmed is always sent, after any PersistProfilePrefs, so collectors see the save
        // before the confirmation.
        commandsChannel.trySend(
            CommentaryModulesForVerseUiCommand.Confirmed(
                includeFootnoteModules = event.includeFootnoteModules,
            ),
        )
    }

    private fun switchToModuleSets() {
        val profilePrefs = stateFlow.value.profilePrefs
        val commentaryPrefs = CommentaryForVersePreferences.from(profilePrefs)
        // selectionFromModuleSet is written as true even if it is already true, and this comes
        // before the switch command.
        commandsChannel.trySend(
            CommentaryModulesForVerseUiCommand.PersistProfilePrefs(
                profilePrefs.withCommentaryForVersePreferences(
                    commentaryPrefs.copy(selectionFromModuleSet = true),
                ),
            ),
        )
        commandsChannel.trySend(
            CommentaryModulesForVerseUiCommand.SwitchToModuleSets,
        )
    }

    /**
     * Only the load is stopped; state stays as it is until the next Open replaces the prefs and
     * reloads.
     */
    private fun close() {
        loadJob?.cancel()
        loadJob = null
    }

    private fun updateState(transform: (CommentaryModulesForVerseState) -> CommentaryModulesForVerseState) {
        stateFlow.update(transform)
    }
}
