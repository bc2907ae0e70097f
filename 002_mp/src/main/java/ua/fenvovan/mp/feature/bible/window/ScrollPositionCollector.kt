/*
 * Flow collector of scroll updates. Whenever the scroll controller sits at zero and this window is
 * not a sync follower, it makes the control panel fully visible. When the panel is synced, it then
 * shares the resulting hidden fraction through the scroll sync hub.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleWindowPanelMotion

private class ScrollPositionCollector(
    val scrollController: BibleScrollController,
    val windowSyncFollower: Boolean,
    val useSyncedControlPanel: Boolean,
    val panelMotion: BibleWindowPanelMotion,
    val panelHiddenPxDelegate: MutableFloatState,
    val scrollSyncHub: BibleWindowScrollSyncHub,
    val controlPanelHeightPxDelegate: MutableState<Int>,
    val lastReportedPanelHiddenFractionDelegate: MutableState<Float>,
    ) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
                // The check reads the controller's own value rather than the emitted int, and it
                // leaves followers untouched.
                if (scrollController.value == 0 &&
                    !windowSyncFollower
                ) {
                    // Zero hidden pixels shows the whole panel.
                    setPanelHiddenPx(panelMotion, panelHiddenPxDelegate, 0f)
                    if (useSyncedControlPanel) {
                        // This runs after the reset, so the hub receives the fraction for the zero
                        // offset.
                        publishControlPanelHiddenFractionToHub(
                            scrollSyncHub,
                            controlPanelHeightPxDelegate,
                            panelHiddenPxDelegate,
                            lastReportedPanelHiddenFractionDelegate,
                        )
                    }
                }
    }
}
