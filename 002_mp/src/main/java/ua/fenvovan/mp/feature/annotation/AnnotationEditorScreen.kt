package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.TextFieldUndoState
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.layout.rememberLandscapeLayout
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_comment_label
import ua.fenvovan.mp.shared.generated.resources.annotations_discard_changes_question
import ua.fenvovan.mp.shared.generated.resources.annotations_edit_annotation_title
import ua.fenvovan.mp.shared.generated.resources.annotations_maximize_comment_label
import ua.fenvovan.mp.shared.generated.resources.annotations_new_annotation_title
import ua.fenvovan.mp.shared.generated.resources.annotations_preview_comment_label

private val AnnotationPositionToLabelStartSpacing = 20.dp

@Composable
fun AnnotationEditorScreen(
    hostSize: IntSize,
    state: AnnotationsState,
    formatTimestamp: (String) -> String,
    onEvent: (AnnotationsUiEvent) -> Unit,
) {
    val palette = interfaceStyleColors()
    val draft = state.annotationDraft
    val isMaximized = state.maximizeCommentEntry
    // A draft without an id has not been saved yet, which selects the "new" title.
    val isNewAnnotation = draft.id == null
    val title = stringResource(
        if (isNewAnnotation) Res.string.annotations_new_annotation_title else Res.string.annotations_edit_annotation_title,
    )
    // This is empty when the draft's category id matches no listed category, including when the id
    // is null.
    val categoryName = state.categories.firstOrNull { it.id == draft.categoryId }?.name.orEmpty()
    val neutralButtonColors = ButtonDefaults.textButtonColors(contentColor = palette.foreground)
    val landscapeLayout = rememberLandscapeLayout(hostSize)
    // The undo history is reset whenever another annotation is opened in the editor.
    val commentUndoState = androidx.compose.runtime.remember(draft.id) { TextFieldUndoState(draft.comment) }
    // The key includes draft, so this lambda is rebuilt whenever any draft field changes,
    // including on every comment edit. Keying on onEvent alone would hand the field a stable
    // callback.
    val onCommentTextChange = androidx.compose.runtime.remember(onEvent, draft) {
        { text: String -> onEvent(AnnotationsUiEvent.AnnotationCommentTextChanged(text)) }
    }
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismissRequest = androidx.compose.runtime.remember(onEvent) { { onEvent(AnnotationsUiEvent.DismissEditor) } },
        maximizedDialogSidePadding = dialogContentPadding(),
        headerContent = {
            Text(
                text = title,
                modifier = Modifier.padding(end = dimensions.spacing.xlarge),
                style = MaterialTheme.typography.titleLarge,
            )
        },
    ) {
        Column {
            // When the comment is maximized, the reference and detail fields are left out
            // entirely. The comment field's weight then gives it the whole column height.
            if (!isMaximized) {
                if (landscapeLayout) {
                    // In landscape, the reference fields and the detail fields sit side by side in
                    // two equal-width columns. The comment field still spans the full width below
                    // them.
                    Row {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = dimensions.spacing.small),
                        ) {
                            AnnotationReferenceTextFields(draft, isNewAnnotation)
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = dimensions.spacing.small),
                        ) {
                            AnnotationDetailFields(
                                state = state,
                                draft = draft,
                                onEvent = onEvent,
                                neutralButtonColors = neutralButtonColors,
                                formatTimestamp = formatTimestamp,
                                categoryName = categoryName,
                            )
                        }
                    }
                } else {
                    AnnotationReferenceTextFields(draft, isNewAnnotation)
                    // Both this block and the comment field carry weight(1f), so they split the
                    // leftover height evenly. fill = false lets the details stay shorter than
                    // their half when their content is small.
                    AnnotationDetailFields(
                        state = state,
                        draft = draft,
                        onEvent = onEvent,
                        neutralButtonColors = neutralButtonColors,
                        formatTimestamp = formatTimestamp,
                        categoryName = categoryName,
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f, fill = false),
                    )
                }
            }
            // Key events go to the undo state, while text changes go out as events. The field
            // always shows draft.comment from state rather than keeping its own copy.
            AppTextField(
                value = draft.comment,
                onValueChange = onCommentTextChange,
                onKeyEvent = commentUndoState::onKeyEvent,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dimensions.spacing.xlarge)
                    .weight(1f),
                label = { Text(stringResource(Res.string.annotations_comment_label)) },
                textStyle = MaterialTheme.typography.bodyMedium,
                maxLines = Int.MAX_VALUE,
                trailingIcon = {
                    IconButton(onClick = { onEvent(AnnotationsUiEvent.ToggleCommentPreview) }) {
                        Icon(
                            painter = painterResource(UiIcons.Preview),
                            contentDescription = stringResource(Res.string.annotations_preview_comment_label),
                            tint = palette.foreground,
                        )
                    }
                    IconButton(onClick = { onEvent(AnnotationsUiEvent.ToggleMaximizedComment) }) {
                        Icon(
                            painter = painterResource(UiIcons.Maximize),
                            contentDescription = stringResource(Res.string.annotations_maximize_comment_label),
                            tint = palette.foreground,
                        )
                    }
                },
            )
            val previewText = state.commentPreviewText
            // The preview needs both the toggle and a non-null text. If the toggle is on while the
            // text is still null, nothing is shown.
            if (state.showCommentPreview && previewText != null) {
                Text(
                    text = previewText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dimensions.spacing.xlarge),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(modifier = Modifier.size(dimensions.spacing.small))
        }
    }
    // The confirmation is composed outside the scaffold, so it appears on top of the editor
    // instead of inside its layout.
    if (state.showDiscardAnnotationChangesConfirm) {
        AnnotationEditorDiscardChangesDialog(
            onDiscard = androidx.compose.runtime.remember(onEvent) { { onEvent(AnnotationsUiEvent.ConfirmDiscardAnnotationChanges) } },
            onCancel = androidx.compose.runtime.remember(onEvent) { { onEvent(AnnotationsUiEvent.CancelDiscardAnnotationChanges) } },
        )
    }
}

/**
 * Dismissing the dialog by any means other than the discard button counts as cancelling, so the
 * draft is kept.
 */
@Composable
private fun AnnotationEditorDiscardChangesDialog(
    onDiscard: () -> Unit,
    onCancel: () -> Unit,
) {
    TrackUiOverlay()
    AppAlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            discardDialogDiscardContent(onDiscard)
        },
        dismissButton = {
            discardDialogCancelContent(onCancel)
        },
        text = {
            Text(stringResource(Res.string.annotations_discard_changes_question))
        },
    )
}
