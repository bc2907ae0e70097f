/*
 * Backs the screen that sets which appearance style is chosen automatically per language and per
 * Bible module. `open` stores a snapshot of the appearance profile and its lookup lists, and every
 * later edit event goes through `updateAppearance`. `updateAppearance` rewrites the stored
 * profile, rebuilds the published state from it and queues two commands for a collector to persist
 * and apply the change. `buildState` turns the profile's language and module maps into sorted
 * entry lists and lists the candidates not yet mapped. Edit events sent before `open` or after
 * `close` are ignored, because the stored profile is null then.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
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
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.feature.module.appearanceStyleAutoSelectLanguageLabel

@StabilityInferred(parameters = 0)
class AppearanceStyleAutoSelectViewModel(
    private val languageDisplayNameProvider: LanguageDisplayNameProvider?,
    dispatcherProvider: DispatcherProvider,
) {
    /**
     * `SupervisorJob` keeps one failed launched child from cancelling the scope, so later command
     * sends can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(AppearanceStyleAutoSelectState())
    val state: StateFlow<AppearanceStyleAutoSelectState> = stateFlow.asStateFlow()

    /**
     * A buffered channel read through `receiveAsFlow` hands each command to only one collector. A
     * send can suspend when the buffer is full, which is why sends happen inside `launch`.
     */
    private val commandsChannel = Channel<AppearanceStyleAutoSelectUiCommand>(Channel.BUFFERED)
    val commands: Flow<AppearanceStyleAutoSelectUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Null means the screen is not open, and `updateAppearance` returns early while it is null.
     */
    private var appearance: AppearanceProfileContent? = null
    /**
     * Used as the starting style of newly added language or module entries. `close` does not reset
     * it, so it keeps the last opened value.
     */
    private var defaultStyleName: String = ""
    private var displayLanguageCode: String = ""
    private var autoSelectLanguages: List<String> = emptyList()
    /**
     * Each pair is a module abbreviation and its name. `buildState` matches on the first element
     * and shows the second as the description.
     */
    private var installedBibleModules: List<Pair<String, String>> = emptyList()
    private var styleNames: List<String> = emptyList()

    fun onEvent(event: AppearanceStyleAutoSelectUiEvent) {
        when (event) {
            is AppearanceStyleAutoSelectUiEvent.Open -> open(event.context)
            AppearanceStyleAutoSelectUiEvent.Close -> close()
            is AppearanceStyleAutoSelectUiEvent.AutoSelectByLanguageChanged -> {
                updateAppearance { it.copy(autoSelectByLanguage = event.enabled) }
            }
            is AppearanceStyleAutoSelectUiEvent.AutoSelectByModuleChanged -> {
                updateAppearance { it.copy(autoSelectByModule = event.enabled) }
            }
            is AppearanceStyleAutoSelectUiEvent.LanguageStyleChanged -> {
                // Adding a pair to the map replaces the style of an existing language key or
                // inserts a new key.
                updateAppearance {
                    it.copy(
                        stylesForLanguages = it.stylesForLanguages + (event.languageCode to event.styleName),
                    )
                }
            }
            is AppearanceStyleAutoSelectUiEvent.ModuleStyleChanged -> {
                updateAppearance {
                    it.copy(
                        stylesForModules = it.stylesForModules + (event.moduleAbbreviation to event.styleName),
                    )
                }
            }
            is AppearanceStyleAutoSelectUiEvent.LanguageEntryAdded -> {
                updateAppearance {
                    // Re-adding an existing language returns the profile untouched.
                    // `updateAppearance` then sees no change and sends nothing, unless the
                    // persisted flag was still false.
                    if (it.stylesForLanguages.containsKey(event.languageCode)) {
                        it
                    } else {
                        it.copy(
                            stylesForLanguages = it.stylesForLanguages + (event.languageCode to defaultStyleName),
                        )
                    }
                }
            }
            is AppearanceStyleAutoSelectUiEvent.ModuleEntryAdded -> {
                updateAppearance {
                    if (it.stylesForModules.containsKey(event.moduleAbbreviation)) {
                        it
                    } else {
                        it.copy(
                            stylesForModules = it.stylesForModules + (event.moduleAbbreviation to defaultStyleName),
                        )
                    }
                }
            }
            is AppearanceStyleAutoSelectUiEvent.LanguageEntryRemoved -> {
                updateAppearance {
                    // Removing a code that is not in the map leaves an equal profile, so no state
                    // or commands are emitted.
                    it.copy(stylesForLanguages = it.stylesForLanguages - event.languageCode)
                }
            }
            is AppearanceStyleAutoSelectUiEvent.ModuleEntryRemoved -> {
                updateAppearance {
                    it.copy(stylesForModules = it.stylesForModules - event.moduleAbbreviation)
                }
            }
        }
    }

    /**
     * The lookup fields must be assigned before `publishState`, because `buildState` reads them.
     */
    private fun open(context: AppearanceStyleAutoSelectOpenContext) {
        appearance = context.appearance
        defaultStyleName = context.defaultStyleName
        displayLanguageCode = context.displayLanguageCode
        autoSelectLanguages = context.autoSelectLanguages
        installedBibleModules = context.installedBibleModules
        styleNames = context.styleNames
        publishState(context.appearance)
    }

    /**
     * Only the stored data is cleared; the published state keeps its last value until the next
     * `open`.
     */
    private fun close() {
        appearance = null
        autoSelectLanguages = emptyList()
        installedBibleModules = emptyList()
        styleNames = emptyList()
    }

    private fun updateAppearance(transform: (AppearanceProfileContent) -> AppearanceProfileContent) {
        // Without an open profile there is nothing to edit, so the event is dropped.
        val current = appearance ?: return
        // Every edited profile is marked persisted. For example, toggling `autoSelectByModule` to
        // the value it already has, on a profile already marked persisted, gives an equal result
        // and stops below.
        val updated = transform(current).copy(persisted = true)
        if (updated == current) return

        appearance = updated
        publishState(updated)
        // Both sends share one coroutine, so `PersistAppearance` always enters the channel before
        // `EngageAutoSelectionForAllWindows` for the same edit.
        scope.launch {
            commandsChannel.send(AppearanceStyleAutoSelectUiCommand.PersistAppearance(updated))
            commandsChannel.send(AppearanceStyleAutoSelectUiCommand.EngageAutoSelectionForAllWindows)
        }
    }

    private fun publishState(value: AppearanceProfileContent) {
        updateState { buildState(value) }
    }

    private fun buildState(value: AppearanceProfileContent): AppearanceStyleAutoSelectState {
        // Labels come from the shared label helper using the display language. Sorting by the
        // lowercased label makes, for example, "english" and "German" order as E before G.
        val languageEntries = value.stylesForLanguages
            .map { (languageCode, styleName) ->
                AppearanceStyleAutoSelectEntry(
                    id = languageCode,
                    label = appearanceStyleAutoSelectLanguageLabel(
                        languageCode = languageCode,
                        displayLanguageCode = displayLanguageCode,
                        provider = languageDisplayNameProvider,
                    ),
                    styleName = styleName,
                )
            }
            .sortedBy { it.label.lowercase() }

        // Module entries use the abbreviation as their label, so they sort alphabetically by
        // abbreviation regardless of case.
        val moduleEntries = value.stylesForModules
            .map { (moduleAbbreviation, styleName) ->
                AppearanceStyleAutoSelectEntry(
                    id = moduleAbbreviation,
                    label = moduleAbbreviation,
                    styleName = styleName,
                    description = installedBibleModules.firstOrNull { it.first == moduleAbbreviation }?.second.orEmpty(),
                )
            }
            .sortedBy { it.label.lowercase() }

        // Languages already present in the map are excluded. The remaining candidates keep their
        // input order and are not sorted.
        val addableLanguages = autoSelectLanguages
            .filter { !value.stylesForLanguages.containsKey(it) }
            .map { languageCode ->
                AppearanceStyleAutoSelectEntry(
                    id = languageCode,
                    label = appearanceStyleAutoSelectLanguageLabel(
                        languageCode = languageCode,
                        displayLanguageCode = displayLanguageCode,
                        provider = languageDisplayNameProvider,
                    ),
                    styleName = "",
                )
            }

        // Offers only installed modules that do not yet have a style mapping.
        val addableModules = installedBibleModules
            .filter { !value.stylesForModules.containsKey(it.first) }
            .map { (moduleAbbreviation, moduleName) ->
                AppearanceStyleAutoSelectEntry(
                    id = moduleAbbreviation,
                    label = moduleAbbreviation,
                    styleName = "",
                    description = moduleName,
                )
            }

        return AppearanceStyleAutoSelectState(
            autoSelectByLanguage = value.autoSelectByLanguage,
            autoSelectByModule = value.autoSelectByModule,
            languageEntries = languageEntries,
            moduleEntries = moduleEntries,
            styleNames = styleNames,
            addableLanguages = addableLanguages,
            addableModules = addableModules,
        )
    }

    /**
     * `MutableStateFlow.update` applies the transform atomically. The transform used here ignores
     * the previous state and builds a fresh one.
     */
    private inline fun updateState(transform: (AppearanceStyleAutoSelectState) -> AppearanceStyleAutoSelectState) {
        stateFlow.update(transform)
    }
}
