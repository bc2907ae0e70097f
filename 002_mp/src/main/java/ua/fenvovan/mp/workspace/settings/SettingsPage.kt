package ua.fenvovan.mp.workspace.settings

/**
 * The settings section navigation: the index (the group list) or one group's page.
 */
sealed interface SettingsPage {
    data object Index : SettingsPage
    /**
     * Data class: two Group pages with equal groupId are equal.
     */
    data class Group(val groupId: SettingsGroupId) : SettingsPage
}
