/*
 * Hosts the appearance style dialog in Compose by bridging a view model obtained from the feature
 * dependencies to the workspace. The host inputs are sent to the view model as an Open event. Its
 * state flow is collected into the screen, and screen events go straight back to it. Its commands
 * become dismissal or workspace events, and Close is sent when the host is disposed.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.AppearanceStyleFeatureDependencies
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyleEditView
import ua.fenvovan.mp.workspace.ui.WorkspaceUiEvent

@Composable
fun AppearanceStyleHost(
    dependencies: AppearanceStyleFeatureDependencies,
    hostSize: IntSize,
    activeStyleName: String,
    appearanceMode: AppearanceMode,
    startInEdit: Boolean,
    selectedStyleName: String? = activeStyleName,
    initialEditView: AppearanceStyleEditView? = null,
    onEditViewChanged: ((AppearanceStyleEditView) -> Unit)? = {},
    leaveEditClosesDialog: Boolean = false,
    onWorkspaceEvent: (WorkspaceUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // Kept across recompositions while the same dependencies instance is passed; a new instance
    // yields a new view model, which restarts the command collector and the dispose effect below.
    val viewModel = remember(dependencies) {
        dependencies.viewModel()
    }

    // Re-opens the view model whenever the host inputs change.
    remember(viewModel, activeStyleName, selectedStyleName, appearanceMode, startInEdit) {
        // Sent during composition, before state is first collected. initialEditView and
        // leaveEditClosesDialog are not keys, so changing only them does not resend Open. The edit
        // page is matched by enum name against initialEditView?.page; a null view or an unmatched
        // page gives INTERFACE.
        viewModel.onEvent(
            AppearanceStyleUiEvent.Open(
                activeStyleName = activeStyleName,
                appearanceMode = appearanceMode,
                startInEdit = startInEdit,
                selectedStyleName = selectedStyleName ?: activeStyleName,
                selectedEditPage = AppearanceStyleEditPage.entries
                    .firstOrNull { it.name == initialEditView?.page }
                    ?: AppearanceStyleEditPage.INTERFACE,
                leaveEditClosesDialog = leaveEditClosesDialog,
            )
        )
    }

    val state by viewModel.state.collectAsState()

    LaunchedEffect(viewModel) {
        // Runs until the view model changes or the host leaves composition, using the onDismiss
        // and onWorkspaceEvent values from the composition that launched it.
        viewModel.commands.collect { command ->
            when (command) {
                // Only Dismiss closes the dialog here; every other command is forwarded to the
                // workspace carrying its style name and, where present, the style.
                AppearanceStyleUiCommand.Dismiss -> onDismiss()
                is AppearanceStyleUiCommand.SelectStyle -> {
                    onWorkspaceEvent(WorkspaceUiEvent.SelectAppearanceStyle(command.styleName))
                }
                is AppearanceStyleUiCommand.StyleSaved -> {
                    onWorkspaceEvent(
                        WorkspaceUiEvent.SaveAppearanceStyle(
                            styleName = command.styleName,
                            style = command.style,
                        ),
                    )
                }
                is AppearanceStyleUiCommand.StyleRenamed -> {
                    onWorkspaceEvent(
                        WorkspaceUiEvent.RenameAndSaveAppearanceStyle(
                            oldName = command.oldName,
                            newName = command.newName,
                            style = command.style,
                        ),
                    )
                }
                is AppearanceStyleUiCommand.StyleDeleted -> {
                    onWorkspaceEvent(WorkspaceUiEvent.AppearanceStyleDeleted(command.styleName))
                }
                is AppearanceStyleUiCommand.StyleResetFromLegacy -> {
                    onWorkspaceEvent(
                        WorkspaceUiEvent.ResetAppearanceStyleFromLegacy(
                            styleName = command.styleName,
                            style = command.style,
                        ),
                    )
                }
            }
        }
    }

    // Keyed on the view model, so Close is sent to the current view model when the host leaves
    // composition or the view model is replaced, not when the other inputs change and Open is re-sent.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(AppearanceStyleUiEvent.Close)
        }
    }

    AppearanceStyleScreen(
        hostSize = hostSize,
        state = state,
        onEvent = viewModel::onEvent,
        initialEditView = initialEditView,
        onEditViewChanged = onEditViewChanged ?: {},
        onDismiss = onDismiss,
    )
}
