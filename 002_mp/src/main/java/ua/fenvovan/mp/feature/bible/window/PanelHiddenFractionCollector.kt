/*
 * Flow collector that applies a reported hidden fraction to this window's control panel. It
 * converts the fraction to pixels using the panel height and stores the fraction as the last one
 * reported.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.feature.bible.rendering.BibleWindowPanelMotion

private class PanelHiddenFractionCollector(
    val panelMotion: BibleWindowPanelMotion,
    val panelHiddenPxDelegate: MutableFloatState,
    val lastReportedPanelHiddenFractionDelegate: MutableState<Float>,
    val controlPanelHeightPxDelegate: MutableState<Int>,
    ) : FlowCollector<Float?> {
    override suspend fun emit(value: Float?) {
        // Null emissions are skipped, so the panel offset and the stored fraction stay unchanged.
        if (value != null) {
                // Example: a fraction of 0.5 with a 120 px panel hides 60 px.
                setPanelHiddenPx(panelMotion, panelHiddenPxDelegate, value * readControlPanelHeightPx(controlPanelHeightPxDelegate))
                writeLastReportedPanelHiddenFraction(lastReportedPanelHiddenFractionDelegate, value)
            }
    }
}
