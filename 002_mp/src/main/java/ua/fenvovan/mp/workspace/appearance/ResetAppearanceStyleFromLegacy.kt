/*
 * Reapplies a reset style only when its name matches the active selection, then always refreshes
 * window appearance styles.
 */
package ua.fenvovan.mp.workspace.appearance

import ua.fenvovan.mp.domain.style.AppearanceStyle

internal suspend fun WorkspaceAppearanceStyleController.resetAppearanceStyleFromLegacy(
    resetStyle: AppearanceStyle?,
    resetStyleName: String,
) {
    val activeStyleName = stateFlow.value.activeAppearanceStyleName
    if (resetStyle != null && activeStyleName == resetStyleName) {
        applyActiveAppearanceStyleSelection(
            styleName = resetStyleName,
            style = resetStyle,
        )
    }
    // Refresh runs whether or not the selection was reapplied.
    refreshWindowAppearanceStyles()
}
