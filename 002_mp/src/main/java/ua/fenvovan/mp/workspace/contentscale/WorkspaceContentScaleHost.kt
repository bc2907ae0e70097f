/*
 * Hosts the content-scale editor for one window. It gets a view model from the injected
 * dependencies and sends it an Open event built from the window and initial percentages. It then
 * draws the screen from the view model's state and routes screen events back into it. Commands the
 * view model emits are turned into the caller's callbacks for preview, commit, copying the Bible
 * scale and cancel. On leaving composition it clears the preview and sends Close.
 */
package ua.fenvovan.mp.workspace.contentscale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.di.WorkspaceContentScaleFeatureDependencies
import ua.fenvovan.mp.domain.style.StyleTextStyle

@Composable
fun WorkspaceContentScaleHost(
    dependencies: WorkspaceContentScaleFeatureDependencies,
    windowId: String,
    hasBibleWindow: Boolean,
    focus: WorkspaceContentScaleFocus,
    initialBiblePercentage: Int,
    initialStudyPercentage: Int,
    initialNotesPercentage: Int,
    initialInterfacePercentage: Int,
    bibleBodyTextStyle: StyleTextStyle,
    studyBodyTextStyle: StyleTextStyle,
    notesBodyTextStyle: StyleTextStyle,
    onPreviewChanged: (Int?, Int?, Int?) -> Unit,
    onCommitted: (Int?, Int, Int, Int) -> Unit,
    onCopyBibleScaleToOtherWindows: (String, Int) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on dependencies, so a new dependencies instance yields a new view model, which in turn
    // restarts the command collector keyed on it below.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()
    // The long-lived collector and the dispose cleanup below read the latest callbacks, not the
    // ones captured at first composition.
    val currentOnPreviewChanged by rememberUpdatedState(onPreviewChanged)
    val currentOnCommitted by rememberUpdatedState(onCommitted)
    val currentOnCopyBibleScaleToOtherWindows by rememberUpdatedState(onCopyBibleScaleToOtherWindows)
    val currentOnCancel by rememberUpdatedState(onCancel)

    // Any change to one of these keys cancels and relaunches the effect, so Open is sent again
    // with the current values, for example when only focus changes.
    LaunchedEffect(
        windowId,
        hasBibleWindow,
        focus,
        initialBiblePercentage,
        initialStudyPercentage,
        initialNotesPercentage,
        initialInterfacePercentage,
    ) {
        viewModel.onEvent(
            WorkspaceContentScaleUiEvent.Open(
                windowId = windowId,
                hasBibleWindow = hasBibleWindow,
                focus = focus,
                initialBiblePercentage = initialBiblePercentage,
                initialStudyPercentage = initialStudyPercentage,
                initialNotesPercentage = initialNotesPercentage,
                initialInterfacePercentage = initialInterfacePercentage,
            ),
        )
    }

    LaunchedEffect(viewModel) {
        // Collection runs until the effect leaves composition or the view model instance changes.
        viewModel.commands.collect { command ->
            when (command) {
                is WorkspaceContentScaleUiCommand.PreviewChanged -> {
                    currentOnPreviewChanged(
                        command.biblePercentage,
                        command.studyPercentage,
                        command.notesPercentage,
                    )
                }

                is WorkspaceContentScaleUiCommand.Committed -> {
                    // The callback type lets the Bible percentage be null, while study, notes and
                    // interface are always present.
                    currentOnCommitted(
                        command.biblePercentage,
                        command.studyPercentage,
                        command.notesPercentage,
                        command.interfacePercentage,
                    )
                }

                is WorkspaceContentScaleUiCommand.CopyBibleScaleToOtherWindows -> {
                    currentOnCopyBibleScaleToOtherWindows(
                        command.windowId,
                        command.percentage,
                    )
                }

                WorkspaceContentScaleUiCommand.Cancelled -> currentOnCancel()
            }
        }
    }

    // The Unit key means the cleanup runs once, when the host leaves composition, and not when the
    // Open keys above change.
    DisposableEffect(Unit) {
        onDispose {
            // Clear any preview scaling when the host leaves the composition.
            currentOnPreviewChanged(null, null, null)
            viewModel.onEvent(WorkspaceContentScaleUiEvent.Close)
        }
    }

    // While state is null nothing is drawn, but the effects above are already registered, so Open
    // is still sent.
    val currentState = state ?: return
    // Screen events go straight to the view model, which answers through the command flow handled
    // above.
    WorkspaceContentScaleScreen(
        state = currentState,
        bibleBodyTextStyle = bibleBodyTextStyle,
        studyBodyTextStyle = studyBodyTextStyle,
        notesBodyTextStyle = notesBodyTextStyle,
        onEvent = viewModel::onEvent,
        modifier = modifier,
    )
}
