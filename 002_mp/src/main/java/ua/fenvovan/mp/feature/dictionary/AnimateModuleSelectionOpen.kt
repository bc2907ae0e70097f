package ua.fenvovan.mp.feature.dictionary

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

// Expands the module selection after the next frame and enables its dismissal one frame later.
private suspend fun animateModuleSelectionOpen(
    moduleSelectionExpanded: MutableState<Boolean>,
    moduleSelectionDismissEnabled: MutableState<Boolean>
) {
    withFrameNanos { }
    setModuleSelectionExpanded(moduleSelectionExpanded, true)
    // The second frame keeps dismissal off during the first frame drawn with the selection
    // expanded.
    withFrameNanos { }
    setModuleSelectionDismissEnabled(moduleSelectionDismissEnabled, true)
}

internal fun setModuleSelectionExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setModuleSelectionDismissEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
