/*
 * Shows the remark editor's confirmation dialog, picked from the editor state's
 * pendingConfirmation: nothing when it is null, a delete prompt, or a prompt about discarding
 * unsaved changes. The composable keeps no state of its own and only reads that field, so a dialog
 * stays on screen for as long as the caller leaves the value set. The caller handles each button
 * through the callbacks it passes in. Cancelling by the dismiss button, back or an outside tap all
 * reach onConfirmationDismissed, so the caller is expected to clear pendingConfirmation there, and
 * again in the confirm handlers, to close the dialog.
 */
package ua.fenvovan.mp.feature.bible.markup.editor
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.feature.bible.balloon.Balloon
import ua.fenvovan.mp.feature.bible.balloon.BalloonMaximize
import ua.fenvovan.mp.feature.bible.balloon.BalloonPlacementMode
import ua.fenvovan.mp.feature.bible.balloon.remarkBalloonEditingPlacementPlaceAbove
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.modifier.appendTextContextMenuComponents
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.TextFieldUndoState
import ua.fenvovan.mp.common.ui.control.UndoRedoEditArea
import ua.fenvovan.mp.common.ui.overlay.BalloonContentReadiness
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_date_created
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_date_modified
import ua.fenvovan.mp.shared.generated.resources.bible_remark_selection_menu_edit
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.Text
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.input.platformUsesSoftwareKeyboard
import ua.fenvovan.mp.common.ui.style.UiDimensions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.em
import ua.fenvovan.mp.shared.generated.resources.*
import ua.fenvovan.mp.common.diagnostics.agentDebugLog
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.feature.bible.rendering.BibleRemarkAnchorGeometry
import ua.fenvovan.mp.common.ui.gesture.studyContentScalePinchLayer
import ua.fenvovan.mp.feature.bible.balloon.BalloonInBodyMaximizeButton
import ua.fenvovan.mp.feature.bible.balloon.BalloonMaximizeButton
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.State
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import ua.fenvovan.mp.common.ui.control.interfaceTextFieldColors
import ua.fenvovan.mp.common.ui.focus.caretArrowKeysStayInField
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.layout.rememberContentWidthText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import ua.fenvovan.mp.shared.generated.resources.bible_remark_delete_confirm_message
import ua.fenvovan.mp.shared.generated.resources.bible_remark_delete_confirm_title
import ua.fenvovan.mp.shared.generated.resources.bible_remark_discard_confirm_message
import ua.fenvovan.mp.shared.generated.resources.bible_remark_discard_confirm_title
import ua.fenvovan.mp.shared.generated.resources.bible_remark_timestamp_unknown
import ua.fenvovan.mp.shared.generated.resources.close
import ua.fenvovan.mp.shared.generated.resources.remark_continue_editing
import ua.fenvovan.mp.shared.generated.resources.remark_delete
import ua.fenvovan.mp.shared.generated.resources.remark_discard

// Losing version of BibleRemarkEditorConfirmations, written against other confirmation names
// (DELETE, DISCARD); the overlay uses the version in BibleRemarkBalloonOverlay.kt.

@Composable
private fun BibleRemarkEditorConfirmations(
    editorState: BibleRemarkEditorState,
    onDeleteConfirmed: () -> Unit,
    onDiscardConfirmed: () -> Unit,
    onConfirmationDismissed: () -> Unit,
) {
    // The branch is chosen from the value read during composition. Changing pendingConfirmation
    // from DELETE to DISCARD swaps one dialog for the other, and setting it to null removes the
    // current one. Because the subject is a nullable enum used as a statement, the null case has
    // to be handled explicitly next to the named constants.
    when (editorState.pendingConfirmation) {
        null -> {
            // With nothing pending, this branch emits no UI, so any dialog from an earlier
            // composition leaves the tree.
            Unit
        }

        // The delete prompt has no title, only a message. Confirming runs onDeleteConfirmed, while
        // the dismiss button and onDismissRequest share onConfirmationDismissed. That gives
        // cancellation a single path whether the user taps the button, presses back or taps
        // outside.
        BibleRemarkEditorConfirmation.DELETE -> {
            // AppAlertDialog receives its buttons and text as composable lambdas, so the labels
            // are resolved inside the dialog's own composition.
            AppAlertDialog(
                onDismissRequest = onConfirmationDismissed,
                confirmButton = {
                    androidx.compose.material3.TextButton(onClick = onDeleteConfirmed) {
                        // The confirm label uses the remark editor's own delete string rather than
                        // the generic remark_delete that is also imported here.
                        Text(text = stringResource(Res.string.remark_editor_delete))
                    }
                },
                dismissButton = {
                    androidx.compose.material3.TextButton(onClick = onConfirmationDismissed) {
                        // The cancel button reuses the shared close string, so this prompt offers
                        // only deleting or closing.
                        Text(text = stringResource(Res.string.close))
                    }
                },
                text = {
                    Text(text = stringResource(Res.string.remark_editor_delete_confirm))
                },
            )
        }

        // The discard prompt has the same two-button shape as the delete prompt, plus a title.
        // Unlike the other branches, this one is written as a bare expression without braces,
        // which makes no difference to what is composed.
        BibleRemarkEditorConfirmation.DISCARD ->
            AppAlertDialog(
                onDismissRequest = onConfirmationDismissed,
                confirmButton = {
                    androidx.compose.material3.TextButton(onClick = onDiscardConfirmed) {
                        // The confirm label and the title and message below come from the
                        // reference_dialog_* resources rather than the remark_* ones imported
                        // above. Keep that in mind when editing the wording, since those strings
                        // are shared by name.
                        Text(text = stringResource(Res.string.reference_dialog_discard_changes))
                    }
                },
                dismissButton = {
                    androidx.compose.material3.TextButton(onClick = onConfirmationDismissed) {
                        // The dismiss button is labelled as continuing the edit but calls the same
                        // onConfirmationDismissed as the dialog's own dismissal. Every way of
                        // closing the prompt without confirming therefore reaches one handler.
                        Text(text = stringResource(Res.string.reference_dialog_continue_editing))
                    }
                },
                title = { Text(text = stringResource(Res.string.reference_dialog_unsaved_changes)) },
                text = {
                    Text(text = stringResource(Res.string.reference_dialog_unsaved_changes_message))
                },
            )
    }
}

