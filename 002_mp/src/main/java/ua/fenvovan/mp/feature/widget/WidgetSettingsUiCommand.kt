/*
 * Closed set of two singleton commands that dismiss the settings screen.
 */
package ua.fenvovan.mp.feature.widget

sealed interface WidgetSettingsUiCommand {
    data object DismissOk : WidgetSettingsUiCommand
    data object DismissCancel : WidgetSettingsUiCommand
}
