package ua.fenvovan.mp.workspace.settings

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource

/**
 * One searchable/navigable setting: title (searchable), [content] (the actual
 * control rendering).
 */
internal data class SettingEntry(
    val id: SettingEntryId,
    val group: SettingsGroupId,
    val title: StringResource,
    /** Optional extra search keywords beyond the visible [title]. */
    val keywords: StringResource? = null,
    /**
     * A dynamic counterpart to [keywords] for entries whose keywords can't be a compile-time
     * resource.
     */
    val keywordsLiteral: String? = null,
    val content: @Composable (SettingsEntryContext) -> Unit,
)
