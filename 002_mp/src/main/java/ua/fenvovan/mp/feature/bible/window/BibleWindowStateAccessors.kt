/*
 * Small read and write helpers for the Compose state holders that the Bible window chrome
 * remembers, such as the control panel height, how far the panel is hidden and which menus are
 * open. Each helper only reads or assigns the holder's value. Writes go through snapshot state, so
 * composables reading that holder recompose.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

// Reads and writes of the window chrome's remembered states, shared by the window composables.

internal fun readControlPanelHeightPx(controlPanelHeightPx: MutableState<Int>): Int = controlPanelHeightPx.value

internal fun writeControlPanelHeightPx(controlPanelHeightPx: MutableState<Int>, value: Int) {
    controlPanelHeightPx.value = value
}

/**
 * Uses floatValue of MutableFloatState, which holds a primitive float, unlike the
 * MutableState<Float> used for the last reported hidden fraction.
 */
internal fun readPanelHiddenPx(panelHiddenPx: MutableFloatState): Float = panelHiddenPx.floatValue

internal fun writeActionModeButtonsExpanded(actionModeButtonsExpanded: MutableState<Boolean>, value: Boolean) {
    actionModeButtonsExpanded.value = value
}

internal fun readStatusMenuExpanded(statusMenuExpanded: MutableState<Boolean>): Boolean = statusMenuExpanded.value

internal fun writeStatusMenuExpanded(statusMenuExpanded: MutableState<Boolean>, value: Boolean) {
    statusMenuExpanded.value = value
}

internal fun readWindowTypeMenuExpanded(windowTypeMenuExpanded: MutableState<Boolean>): Boolean = windowTypeMenuExpanded.value

internal fun writeWindowTypeMenuExpanded(windowTypeMenuExpanded: MutableState<Boolean>, value: Boolean) {
    windowTypeMenuExpanded.value = value
}

internal fun readLastReportedPanelHiddenFraction(lastReportedPanelHiddenFraction: MutableState<Float>): Float =
    lastReportedPanelHiddenFraction.value

internal fun writeLastReportedPanelHiddenFraction(lastReportedPanelHiddenFraction: MutableState<Float>, value: Float) {
    lastReportedPanelHiddenFraction.value = value
}

internal fun writeContentWidthControlsAvailable(contentWidthControlsAvailable: MutableState<Boolean>, value: Boolean) {
    contentWidthControlsAvailable.value = value
}
