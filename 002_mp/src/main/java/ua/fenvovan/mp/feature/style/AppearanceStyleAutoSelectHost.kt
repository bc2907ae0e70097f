/*
 * Shows the appearance style auto-select screen and connects it to a view model taken from the
 * injected dependencies. The current inputs go to the view model as an Open event, and its state
 * flow drives the screen. Its one-off commands are turned into dismiss calls or workspace events.
 * A Close event is sent when that view model instance goes away.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.AppearanceStyleAutoSelectFeatureDependencies
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.workspace.ui.WorkspaceUiEvent

@Composable
public fun AppearanceStyleAutoSelectHost(
    dependencies: AppearanceStyleAutoSelectFeatureDependencies,
    hostSize: IntSize,
    appearance: AppearanceProfileContent,
    styleNames: List<String>,
    autoSelectLanguages: List<String>,
    installedBibleModules: List<Pair<String, String>>,
    displayLanguageCode: String,
    defaultStyleName: String,
    onWorkspaceEvent: (WorkspaceUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on dependencies, so a new view model is made only when a different dependencies object
    // arrives. That also restarts the command collector and the dispose effect below.
    val viewModel = remember(dependencies) { dependencies.viewModel() }

    val internalState by viewModel.state.collectAsState()

    // A change in any of these six keys, compared by equality, cancels and relaunches the effect
    // and sends Open again with a fresh context. Recomposition with equal values sends nothing.
    LaunchedEffect(
        appearance,
        styleNames,
        autoSelectLanguages,
        installedBibleModules,
        displayLanguageCode,
        defaultStyleName,
    ) {
        viewModel.onEvent(
            AppearanceStyleAutoSelectUiEvent.Open(
                context = AppearanceStyleAutoSelectOpenContext(
                    appearance = appearance,
                    styleNames = styleNames,
                    autoSelectLanguages = autoSelectLanguages,
                    installedBibleModules = installedBibleModules,
                    displayLanguageCode = displayLanguageCode,
                    defaultStyleName = defaultStyleName,
                ),
            ),
        )
    }

    LaunchedEffect(viewModel) {
        // Collection runs for as long as this effect stays active, handling each command as it
        // arrives.
        viewModel.commands.collect { command ->
            when (command) {
                AppearanceStyleAutoSelectUiCommand.Dismiss -> onDismiss()
                is AppearanceStyleAutoSelectUiCommand.PersistAppearance ->
                    onWorkspaceEvent(WorkspaceUiEvent.AppearanceProfileChanged(command.appearance))
                AppearanceStyleAutoSelectUiCommand.EngageAutoSelectionForAllWindows ->
                    onWorkspaceEvent(WorkspaceUiEvent.EngageAppearanceStyleAutoSelection)
            }
        }
    }

    // Keyed on the view model, so each instance gets Close when it is replaced or when the host
    // leaves composition, and never on plain recomposition.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(AppearanceStyleAutoSelectUiEvent.Close)
        }
    }

    // Screen events go straight to the view model, while onDismiss is also passed here so the
    // screen can close without going through the view model.
    AppearanceStyleAutoSelectScreen(
        hostSize = hostSize,
        state = internalState,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss,
    )
}
