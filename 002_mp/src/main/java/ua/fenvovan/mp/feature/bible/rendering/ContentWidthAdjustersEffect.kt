/*
 * Reports the current availability of content-width controls on every call, and asks the window to
 * hide its width adjusters when controls become unavailable while they are still shown.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

private suspend fun ContentWidthAdjustersEffect(
    onContentWidthControlsAvailableChanged: (Boolean) -> Unit,
    contentWidthControlsAvailable: Boolean,
    state: BibleWindowState,
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    onContentWidthControlsAvailableChanged(contentWidthControlsAvailable)
    if (!contentWidthControlsAvailable && state.contentWidthAdjustersVisible) {
        onEvent(BibleWindowUiEvent.ContentWidthAdjustersHideRequested)
    }
}
