package ua.fenvovan.mp.feature.style

/**
 * A single UI interaction on the appearance style auto-select screen.
 */
sealed interface AppearanceStyleAutoSelectUiEvent {
    /** The auto-select editor is opened for [context]. */
    data class Open(val context: AppearanceStyleAutoSelectOpenContext) : AppearanceStyleAutoSelectUiEvent
    /** The user dismissed the editor. */
    data object Close : AppearanceStyleAutoSelectUiEvent
    /** Toggle for selecting the style automatically by language. */
    data class AutoSelectByLanguageChanged(val enabled: Boolean) : AppearanceStyleAutoSelectUiEvent
    /** Toggle for selecting the style automatically by module. */
    data class AutoSelectByModuleChanged(val enabled: Boolean) : AppearanceStyleAutoSelectUiEvent
    /** Sets the style of one `by language` rule to [styleName]. */
    data class LanguageStyleChanged(
        val languageCode: String,
        val styleName: String,
    ) : AppearanceStyleAutoSelectUiEvent
    /** Sets the style of one `by module abbreviation` rule to [styleName]. */
    data class ModuleStyleChanged(
        val moduleAbbreviation: String,
        val styleName: String,
    ) : AppearanceStyleAutoSelectUiEvent
    /** Adds a `by language` rule for [languageCode]. */
    data class LanguageEntryAdded(val languageCode: String) : AppearanceStyleAutoSelectUiEvent
    /** Adds a `by module abbreviation` rule for [moduleAbbreviation]. */
    data class ModuleEntryAdded(val moduleAbbreviation: String) : AppearanceStyleAutoSelectUiEvent
    /** Removes a `by language` rule. */
    data class LanguageEntryRemoved(val languageCode: String) : AppearanceStyleAutoSelectUiEvent
    /** Removes a `by module abbreviation` rule. */
    data class ModuleEntryRemoved(val moduleAbbreviation: String) : AppearanceStyleAutoSelectUiEvent
}
