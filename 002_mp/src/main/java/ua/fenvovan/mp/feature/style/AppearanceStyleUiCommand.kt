/*
 * Defines the closed set of commands the style feature sends to its UI: dismiss, select a style by
 * name, or report a save, rename, delete or reset. Being sealed, it lets a `when` over it be
 * exhaustive.
 */
package ua.fenvovan.mp.feature.style

import ua.fenvovan.mp.domain.style.AppearanceStyle

sealed interface AppearanceStyleUiCommand {
    data object Dismiss : AppearanceStyleUiCommand
    data class SelectStyle(val styleName: String) : AppearanceStyleUiCommand
    data class StyleSaved(
        val styleName: String,
        val style: AppearanceStyle,
    ) : AppearanceStyleUiCommand
    data class StyleRenamed(
        val oldName: String,
        val newName: String,
        val style: AppearanceStyle,
    ) : AppearanceStyleUiCommand
    data class StyleDeleted(val styleName: String) : AppearanceStyleUiCommand
    /**
     * Only this command carries a nullable style, so handlers must cover null.
     */
    data class StyleResetFromLegacy(
        val styleName: String,
        val style: AppearanceStyle?,
    ) : AppearanceStyleUiCommand
}
