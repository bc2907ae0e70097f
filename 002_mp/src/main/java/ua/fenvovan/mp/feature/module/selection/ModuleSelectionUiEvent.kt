/*
 * Defines the closed set of events for the module selection screen: data classes carry a payload,
 * and data objects are signals that need none. Because the interface is sealed, a `when` over an
 * event can cover every case without an else branch. The events fall into groups: opening and
 * refreshing the screen, filtering and tab changes, editing hidden abbreviations, creating and
 * editing module sets, adding modules, and picking or dismissing. Every field is a read-only val,
 * so an event cannot change after it is sent.
 */
package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

sealed interface ModuleSelectionUiEvent {
    /**
     * Carries everything the screen starts from. markedAbbreviations defaults to an empty set and
     * alwaysShowMarkColumn to false, so callers may omit both.
     */
    data class Open(
        val title: String,
        val kind: ModuleKind,
        val modules: List<InstalledModule>,
        val selectedAbbreviation: String,
        val profilePrefs: ProfilePrefs,
        val loadingMessage: String?,
        val showDownloadMoreModules: Boolean,
        val displayLanguageCode: String,
        val defaultSetName: String,
        val markedAbbreviations: Set<String> = emptySet(),
        val alwaysShowMarkColumn: Boolean = false,
    ) : ModuleSelectionUiEvent

    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : ModuleSelectionUiEvent
    /**
     * The module list and its loading message arrive in one event, so both change together.
     */
    data class ModulesChanged(
        val modules: List<InstalledModule>,
        val loadingMessage: String?,
    ) : ModuleSelectionUiEvent
    data object Close : ModuleSelectionUiEvent

    data class QueryChanged(val query: String) : ModuleSelectionUiEvent
    data class LanguageMenuExpandedChanged(val expanded: Boolean) : ModuleSelectionUiEvent
    data class ShowAllInstalledModulesChanged(val showAll: Boolean) : ModuleSelectionUiEvent
    data class ModeChanged(val mode: ModuleSelectionViewTab) : ModuleSelectionUiEvent
    data class LanguageSelected(val language: String?) : ModuleSelectionUiEvent
    data class SelectedSetChanged(val setName: String) : ModuleSelectionUiEvent
    data class SetMenuExpandedChanged(val expanded: Boolean) : ModuleSelectionUiEvent

    data object StartVisibilityEdit : ModuleSelectionUiEvent
    /**
     * Abbreviations come as a Set, so duplicates collapse before they reach the handler.
     */
    data class ApplyVisibilityEdit(val hiddenAbbreviations: Set<String>) : ModuleSelectionUiEvent
    data object CancelVisibilityEdit : ModuleSelectionUiEvent

    data object CreateModuleSet : ModuleSelectionUiEvent
    data class EditSet(val moduleSet: ModuleSet) : ModuleSelectionUiEvent
    data class DraftSetChanged(val moduleSet: ModuleSet) : ModuleSelectionUiEvent
    data object ApplyModuleSet : ModuleSelectionUiEvent
    data object DeleteModuleSet : ModuleSelectionUiEvent
    data object DismissModuleSetEditor : ModuleSelectionUiEvent
    data object DismissModuleSetEditorLayer : ModuleSelectionUiEvent
    data class ModuleSetEditorScreenChanged(val screen: ModuleSetEditorScreen) : ModuleSelectionUiEvent
    data object SuggestedSetNameSelectionConsumed : ModuleSelectionUiEvent

    /**
     * Replaces the selection with a whole set rather than toggling one abbreviation.
     */
    data class SelectedAddAbbreviationsChanged(val abbreviations: Set<String>) : ModuleSelectionUiEvent
    data object ApplyAddModules : ModuleSelectionUiEvent
    data object DismissAddModules : ModuleSelectionUiEvent

    /**
     * Carries the whole InstalledModule, not just its abbreviation.
     */
    data class ModuleSelected(val module: InstalledModule) : ModuleSelectionUiEvent
    data object DownloadMoreModules : ModuleSelectionUiEvent
    data object DismissRequested : ModuleSelectionUiEvent
}
