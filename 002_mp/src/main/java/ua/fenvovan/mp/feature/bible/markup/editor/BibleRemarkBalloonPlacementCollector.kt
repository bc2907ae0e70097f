/*
 * Collects a Boolean flow and, each time false arrives, recomputes whether the remark balloon
 * should sit above its anchor word. It reads the anchor line for the editor's word key from the
 * latest snapshot, moves it into viewport space using the scroll draw offset, and stores the
 * decision in a shared latched state. Emissions of true leave the latched value unchanged.
 */
package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.feature.bible.balloon.remarkBalloonEditingPlacementPlaceAbove
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot

@Suppress("LongParameterList")
internal class BibleRemarkBalloonPlacementCollector(
    private val editorState: BibleRemarkEditorState,
    private val viewportHeightPx: Int,
    private val latestSnapshot: State<BibleScrollLinesSnapshot>,
    private val latestScrollOffset: State<BibleScrollController>,
    private val latestEditingFullHeight: State<Boolean>,
    private val editingLatchedPlaceAbove: MutableState<Boolean?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            // If the snapshot has no anchor geometry for the word, the previous latched value is
            // kept.
            val anchor = latestSnapshot.value.remarkAnchorGeometry(editorState.wordKey) ?: return
            // Example: a line top of 1200 px in content space with a draw offset of 900 px gives
            // 300 px from the viewport top.
            val rawTopPx = anchor.lineTopInContentSpace - latestScrollOffset.value.drawOffsetPx
            editingLatchedPlaceAbove.value =
                remarkBalloonEditingPlacementPlaceAbove(
                    keyboardVisible = latestEditingFullHeight.value,
                    anchorLineTopViewportY = rawTopPx,
                    anchorLineHeightPx = anchor.lineHeightPx,
                    viewportHeightPx = viewportHeightPx,
                )
        }
    }
}
