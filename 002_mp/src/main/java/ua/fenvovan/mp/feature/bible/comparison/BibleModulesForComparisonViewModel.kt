/*
 * Backs a screen that lists the installed Bible modules and lets the UI confirm which module
 * abbreviations are excluded from comparison. The UI sends events to onEvent, reads the module
 * list and loading flag from state, and collects one-shot commands from commands. Open stores the
 * profile prefs in state and starts an asynchronous load of the Bible modules. Confirm and
 * SwitchToModuleSets build their commands from the profilePrefs that Open stored. The host is
 * expected to persist any profile prefs it receives in a PersistProfilePrefs command.
 */
package ua.fenvovan.mp.feature.bible.comparison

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
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesInDifferentModulesPreferences
import ua.fenvovan.mp.domain.profile.bible.withVersesInDifferentModulesPreferences

class BibleModulesForComparisonViewModel(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    dispatcherProvider: DispatcherProvider,
) {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, so a later Open can
     * still launch a new load.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val stateFlow = MutableStateFlow(BibleModulesForComparisonState())
    /**
     * With BUFFERED capacity, trySend succeeds without a waiting collector until the buffer fills,
     * and then drops the command without suspending; receiveAsFlow hands each command to a single
     * collector.
     */
    private val commandsChannel = Channel<BibleModulesForComparisonUiCommand>(Channel.BUFFERED)
    /**
     * Holds the load in flight so that a repeated Open or a Close can cancel it before it writes
     * stale modules into state.
     */
    private var loadJob: Job? = null

    val state: StateFlow<BibleModulesForComparisonState> = stateFlow.asStateFlow()
    val commands: Flow<BibleModulesForComparisonUiCommand> = commandsChannel.receiveAsFlow()

    fun onEvent(event: BibleModulesForComparisonUiEvent) {
        when (event) {
            is BibleModulesForComparisonUiEvent.Open -> {
                open(event.profilePrefs)
            }

            is BibleModulesForComparisonUiEvent.Confirm -> {
                confirm(event.excludedAbbreviations)
            }

            BibleModulesForComparisonUiEvent.Cancel -> {
                commandsChannel.trySend(BibleModulesForComparisonUiCommand.Cancelled)
            }

            BibleModulesForComparisonUiEvent.SwitchToModuleSets -> {
                switchToModuleSets()
            }

            BibleModulesForComparisonUiEvent.Close -> {
                close()
            }
        }
    }

    private fun open(profilePrefs: ProfilePrefs) {
        updateState { it.copy(loading = true, profilePrefs = profilePrefs) }
        loadModules()
    }

    private fun loadModules() {
        // If two Opens arrive in quick succession, the first load is cancelled, so only the second
        // load's result reaches state.
        loadJob?.cancel()
        loadJob = scope.launch {
            // Any failure listing modules, other than cancellation, becomes an empty list instead
            // of propagating.
            val modules = runCatching { moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE) }
                .getOrElse { if (it is CancellationException) throw it; emptyList() }
            // loading is cleared even when a failure produced an empty list, so the UI never stays
            // stuck in the loading state.
            updateState { it.copy(loading = false, modules = modules) }
        }
    }

    private fun confirm(excludedAbbreviations: List<String>) {
        val profilePrefs = stateFlow.value.profilePrefs
        val preferences = VersesInDifferentModulesPreferences.from(profilePrefs)
        val excludedSet = excludedAbbreviations.toSet()
        val initiallyExcluded = preferences.excludedModuleAbbreviations.toSet()

        // Comparing as sets ignores order and duplicates, so [a, b] against stored [b, a] persists
        // nothing; when they differ, the list is saved as given.
        if (excludedSet != initiallyExcluded) {
            commandsChannel.trySend(
                BibleModulesForComparisonUiCommand.PersistProfilePrefs(
                    profilePrefs.withVersesInDifferentModulesPreferences(
                        preferences.copy(excludedModuleAbbreviations = excludedAbbreviations),
                    ),
                ),
            )
        }
        // Sent after any persist command, so a collector sees the new prefs before Confirmed.
        commandsChannel.trySend(BibleModulesForComparisonUiCommand.Confirmed)
    }

    private fun switchToModuleSets() {
        val profilePrefs = stateFlow.value.profilePrefs
        val preferences = VersesInDifferentModulesPreferences.from(profilePrefs)
        commandsChannel.trySend(
            BibleModulesForComparisonUiCommand.PersistProfilePrefs(
                profilePrefs.withVersesInDifferentModulesPreferences(
                    preferences.copy(selectionFromModuleSet = true),
                ),
            ),
        )
        // Unlike confirm, this always persists, setting selectionFromModuleSet before the switch
        // command is sent.
        commandsChannel.trySend(BibleModulesForComparisonUiCommand.SwitchToModuleSets)
    }

    private fun close() {
        // Only the load is cancelled; state and the channel stay usable, so a later Open works
        // again.
        loadJob?.cancel()
        loadJob = null
    }

    private fun updateState(transform: (BibleModulesForComparisonState) -> BibleModulesForComparisonState) {
        stateFlow.update(transform)
    }
}
