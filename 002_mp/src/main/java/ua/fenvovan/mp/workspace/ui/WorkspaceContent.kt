/*
 * Composes the workspace screen by applying the appearance theme from the given style and the
 * current state's appearance mode, then rendering the host content inside that theme.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileSession

@Composable
internal fun WorkspaceContent(
    appearanceStyle: AppearanceStyle,
    uiState: State<WorkspaceViewModel.WorkspaceUiState>,
    dependencies: WorkspaceScreenDependencies,
    onEvent: (WorkspaceUiEvent) -> Unit,
    session: WorkspaceProfileSession,
    viewModel: WorkspaceViewModel,
) {
    val currentUiState = uiState.currentWorkspaceState()
    WorkspaceAppearanceTheme(
        appearanceStyle = appearanceStyle,
        appearanceMode = currentUiState.appearanceMode,
    ) {
        // The host content is built as an object and then invoked at once. It receives the State
        // itself rather than the snapshot read above, so its own reads can see later values.
        WorkspaceHostContent(
            dependencies = dependencies,
            onEvent = onEvent,
            session = session,
            viewModel = viewModel,
            state = uiState,
        )()
    }
}
