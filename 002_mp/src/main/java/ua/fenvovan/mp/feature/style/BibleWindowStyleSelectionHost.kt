/*
 * Shows the style selection screen for a Bible window and keeps its view model in step with the
 * host's lifetime. A view model comes from the dependencies, and its state stream drives the
 * screen. Each time the window id changes, Open is sent and dismiss gestures are switched off
 * until a frame has passed. Close is sent when the host leaves composition.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.BibleWindowStyleSelectionFeatureDependencies
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds

@Composable
fun BibleWindowStyleSelectionHost(
    dependencies: BibleWindowStyleSelectionFeatureDependencies,
    hostSize: IntSize,
    windowId: String,
    windowBounds: WorkspaceWindowBounds,
    inDialog: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    commonStyleName: String,
    windowStyleName: String?,
    autoSelectedStyleName: String?,
    autoSelectionEnabled: Boolean,
    autoSelectionAvailable: Boolean,
    inheritsCommonColors: Boolean,
    catalog: List<AppearanceStyleCatalogEntry>,
    onCommonStyleSelected: (String) -> Unit,
    onWindowStyleSelected: (String?) -> Unit,
    onAutoSelectionToggled: () -> Unit,
    onInheritsCommonColorsChanged: (Boolean) -> Unit,
    onOpenAutoSelectSetup: () -> Unit,
    onOpenStylesWindow: () -> Unit,
    onDismiss: () -> Unit
) {
    // The view model is rebuilt only when a different dependencies object arrives, so
    // recompositions keep the same instance and its state.
    val viewModel = remember(dependencies) {
        dependencies.viewModel()
    }
    // Every state emission from the view model recomposes the screen with the new value.
    val uiState by viewModel.state.collectAsState()

    // Switching to another window id restarts this block and cancels any run still waiting for its
    // frame, so Open is sent again for each window.
    LaunchedEffect(windowId) {
        viewModel.onEvent(BibleWindowStyleSelectionUiEvent.Open)
        // Gestures are switched off before the frame wait, so any arriving before that frame are
        // not accepted.
        viewModel.onEvent(BibleWindowStyleSelectionUiEvent.AcceptDismissGesturesChanged(false))
        // Dismiss gestures are accepted again only after the next frame
        withFrameNanos { }
        viewModel.onEvent(BibleWindowStyleSelectionUiEvent.AcceptDismissGesturesChanged(true))
    }

    // Keyed on Unit, so Close fires once on leaving composition and not on a window id change.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.onEvent(BibleWindowStyleSelectionUiEvent.Close)
        }
    }

    // The style names, catalog and callbacks come straight from the caller; only onEvent reaches
    // the view model.
    BibleWindowStyleSelectionScreen(
        hostSize = hostSize,
        windowId = windowId,
        windowBounds = windowBounds,
        inDialog = inDialog,
        controlPanelPlacement = controlPanelPlacement,
        uiState = uiState,
        commonStyleName = commonStyleName,
        windowStyleName = windowStyleName,
        autoSelectedStyleName = autoSelectedStyleName,
        autoSelectionEnabled = autoSelectionEnabled,
        autoSelectionAvailable = autoSelectionAvailable,
        inheritsCommonColors = inheritsCommonColors,
        catalog = catalog,
        onCommonStyleSelected = onCommonStyleSelected,
        onWindowStyleSelected = onWindowStyleSelected,
        onAutoSelectionToggled = onAutoSelectionToggled,
        onInheritsCommonColorsChanged = onInheritsCommonColorsChanged,
        onOpenAutoSelectSetup = onOpenAutoSelectSetup,
        onOpenStylesWindow = onOpenStylesWindow,
        onDismiss = onDismiss,
        onEvent = viewModel::onEvent
    )
}
