package ua.fenvovan.mp.feature.module

/** Commands for the selection-by-language dialog. */
sealed interface ModulesSelectionByLanguageUiCommand {
    /** Confirms the selection with the given excluded abbreviations. */
    data class Confirmed(val excludedAbbreviations: List<String>) : ModulesSelectionByLanguageUiCommand

    /** The dialog was dismissed. */
    data object Dismissed : ModulesSelectionByLanguageUiCommand
}
