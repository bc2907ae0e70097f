package ua.fenvovan.mp.workspace.settings

import org.jetbrains.compose.resources.StringResource

/**
 * One settings-search entry: not a setting itself but a pointer to where a setting lives.
 * [title] names the place; [whereHint] points the user there; [keywords] holds optional
 * extra search terms.
 */
internal data class SettingsPointer(
    val id: String,
    val title: StringResource,
    val whereHint: StringResource,
    val keywords: StringResource? = null,
    val destination: SettingsPointerDestination,
)
