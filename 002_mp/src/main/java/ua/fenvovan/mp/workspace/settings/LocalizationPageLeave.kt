package ua.fenvovan.mp.workspace.settings

/** Destination when leaving the localization settings page. */
sealed interface LocalizationPageLeave {
    data class OpenGroup(val groupId: SettingsGroupId) : LocalizationPageLeave
    /**
     * Carries the search text to use after leaving the page.
     */
    data class Search(val query: String) : LocalizationPageLeave
    data object Index : LocalizationPageLeave
    data object Dismiss : LocalizationPageLeave
}
