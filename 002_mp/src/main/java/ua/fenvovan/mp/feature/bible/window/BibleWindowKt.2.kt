package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.rendering.BibleWindowPanelMotion
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_module_awaiting_cloud_restore_message
import ua.fenvovan.mp.shared.generated.resources.bible_module_book_not_in_module_message
import ua.fenvovan.mp.shared.generated.resources.bible_module_selected_not_available_message

private val ControlPanelPlacement.alignment: Alignment
    get() =
        when (this) {
            ControlPanelPlacement.TOP -> Alignment.TopCenter
            ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
        }

private val ControlPanelPlacement.overflowAlignment: Alignment
    get() =
        when (this) {
            ControlPanelPlacement.TOP -> Alignment.TopCenter
            ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
        }

/**
 * Negative for TOP moves the panel up past the top edge; positive for BOTTOM moves it down.
 */
private fun ControlPanelPlacement.hiddenOffsetY(hiddenPx: Int): Int =
    when (this) {
        ControlPanelPlacement.TOP -> -hiddenPx
        ControlPanelPlacement.BOTTOM -> hiddenPx
    }

/**
 * Offset that places the overflow menu right past the visible part of the panel. Height 120 with
 * 40 hidden gives 80 for TOP and -80 for BOTTOM.
 */
private fun ControlPanelPlacement.overflowOffsetY(
    controlPanelHeightPx: Int,
    hiddenPx: Int,
): Int {
    // Clamped so a panel hidden beyond its own height yields 0, not an offset pointing the other
    // way.
    val visibleControlHeightPx = (controlPanelHeightPx - hiddenPx).coerceAtLeast(minimumValue = 0)
    return when (this) {
        ControlPanelPlacement.TOP -> visibleControlHeightPx
        ControlPanelPlacement.BOTTOM -> -visibleControlHeightPx
    }
}

@Composable
private fun ErrorPane(error: BibleWindowError) {
    val message =
        when (error) {
            is BibleWindowError.SelectedBibleModuleNotAvailable ->
                stringResource(
                    Res.string.bible_module_selected_not_available_message,
                    error.moduleAbbreviation,
                )
            is BibleWindowError.SelectedBibleBookNotInModule ->
                stringResource(
                    Res.string.bible_module_book_not_in_module_message,
                    error.bookName,
                    error.moduleAbbreviation,
                )
            is BibleWindowError.AwaitingCloudModuleRestore ->
                stringResource(
                    Res.string.bible_module_awaiting_cloud_restore_message,
                    error.moduleAbbreviation,
                )
        }
    Box(
        modifier = Modifier.fillMaxSize().padding(UiDimensions.space2xl),
        contentAlignment = Alignment.Center,
    ) {
        // Only the awaiting-restore case uses plain foreground text; the other two errors go
        // through ErrorMessage.
        if (error is BibleWindowError.AwaitingCloudModuleRestore) {
            Text(
                text = message,
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        } else {
            ErrorMessage(
                message = message,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}



/**
 * Writes the same value to the Compose state and to panelMotion, so both hold the same offset
 * after each call made here.
 */
private fun setPanelHiddenPx(
    panelMotion: BibleWindowPanelMotion,
    panelHiddenPx: MutableFloatState,
    value: Float,
) {
    panelHiddenPx.floatValue = value
    panelMotion.hiddenPx = value
}

// Closes every chrome menu except the one given as [active].
private fun dismissChromeMenusExcept(
    overflowExpanded: Boolean,
    onControlOverflowMenuExpandedChanged: (Boolean) -> Unit,
    featuresMenuOpen: Boolean,
    onFeaturesMenuExpandedChanged: (Boolean) -> Unit,
    state: BibleWindowState,
    onEvent: (BibleWindowUiEvent) -> Unit,
    controlButtonsExpanded: MutableState<Boolean>,
    statusMenuExpanded: MutableState<Boolean>,
    windowTypeMenuExpanded: MutableState<Boolean>,
    active: BibleWindowChromeMenu?,
) {
    // With null as active, every menu closes. Overflow, features and find are touched only while
    // open, so their callback or event never fires for a menu that is already closed. Status and
    // window-type flags are simply set to false.
    if (active != BibleWindowChromeMenu.CONTROL_OVERFLOW && overflowExpanded) {
        controlButtonsExpanded.value = false
        onControlOverflowMenuExpandedChanged(false)
    }
    if (active != BibleWindowChromeMenu.FEATURES && featuresMenuOpen) {
        onFeaturesMenuExpandedChanged(false)
    }
    if (active != BibleWindowChromeMenu.STATUS) {
        statusMenuExpanded.value = false
    }
    if (active != BibleWindowChromeMenu.WINDOW_TYPE) {
        windowTypeMenuExpanded.value = false
    }
    if (active != BibleWindowChromeMenu.FIND && state.findInBook.open) {
        onEvent(BibleWindowUiEvent.FindPanelToggled(open = false))
    }
}

private fun closeControlOverflow(
    onControlOverflowMenuExpandedChanged: (Boolean) -> Unit,
    controlButtonsExpanded: MutableState<Boolean>,
) {
    // Clears the local flag and notifies the owner every time, even when the menu is already
    // closed.
    controlButtonsExpanded.value = false
    onControlOverflowMenuExpandedChanged(false)
}
