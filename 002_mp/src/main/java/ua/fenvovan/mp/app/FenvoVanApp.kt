/*
 * Root composable that connects the app graph to the workspace screen. It forwards outside imports
 * to the workspace view model and reports background and foreground changes to the view model and
 * the sync coordinator. It then wraps the workspace host in gesture providers, an overlay dismiss
 * stack and a keyboard-dismiss scope.
 */
package ua.fenvovan.mp.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.port.IncomingImportBridge
import ua.fenvovan.mp.common.ui.gesture.LocalMenuPullTabSystemGestureShield
import ua.fenvovan.mp.common.ui.gesture.LocalPlatformPointerGestures
import ua.fenvovan.mp.common.ui.input.SoftwareKeyboardDismissScope
import ua.fenvovan.mp.common.ui.overlay.ProvideOverlayDismissStack
import ua.fenvovan.mp.di.AppGraph
import ua.fenvovan.mp.workspace.ui.WorkspaceHost

@Composable
fun FenvoVanApp(appGraph: AppGraph) {
    // Keyed on appGraph, so recompositions keep the same view model and only a different graph
    // makes a new one.
    val viewModel = remember(appGraph) { appGraph.workspaceViewModel }
    // Route imports handed over from outside the app into the workspace while it is shown.
    DisposableEffect(viewModel) {
        IncomingImportBridge.setListener { viewModel.importExport.onOpenImport(it.sessionId, it.stagedFiles) }
        // Clearing the listener when the effect leaves keeps the bridge from calling a view model
        // that is no longer shown.
        onDispose { IncomingImportBridge.setListener(null) }
    }
    // On background, the view model is told first and then the sync coordinator.
    ObserveAppMovedToBackground {
        viewModel.onAppMovedToBackground()
        appGraph.syncCoordinator.onAppMovedToBackground()
    }
    ObserveAppBecameForeground(appGraph.syncCoordinator::onAppBecameForeground)
    // The providers sit outermost, so the overlay stack, the keyboard scope and the workspace can
    // all read both locals.
    CompositionLocalProvider(
        LocalMenuPullTabSystemGestureShield provides appGraph.menuPullTabSystemGestureShield,
        LocalPlatformPointerGestures provides appGraph.platformPointerGestures,
    ) {
        ProvideOverlayDismissStack {
            SoftwareKeyboardDismissScope(modifier = Modifier.fillMaxSize()) {
                WorkspaceHost(viewModel = viewModel, dependencies = appGraph.workspaceScreenDependencies)
            }
        }
    }
}
