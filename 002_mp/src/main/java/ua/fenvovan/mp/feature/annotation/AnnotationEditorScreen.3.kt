package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.interfaceMenuItemColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_add_section
import ua.fenvovan.mp.shared.generated.resources.annotations_edit_annotation_title
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_collapse_all_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_expand_all_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_export_xml
import ua.fenvovan.mp.shared.generated.resources.annotations_find_reference
import ua.fenvovan.mp.shared.generated.resources.annotations_find_text
import ua.fenvovan.mp.shared.generated.resources.annotations_new_annotation_title
import ua.fenvovan.mp.shared.generated.resources.annotations_overflow_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_properties
import ua.fenvovan.mp.shared.generated.resources.annotations_styles
import ua.fenvovan.mp.shared.generated.resources.dialog_action_save
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.dialog_ok_cd

@Composable
fun AnnotationEditorScreen(
    state: AnnotationsState,
    libraries: List<AnnotationCommentStorageSummary>,
    categories: List<AnnotationCategory>,
    onEvent: (AnnotationsUiEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once per composition. The toggle sends the inverse of this value, and the editor below
    // gets the same value, so the header button and the editor always agree.
    val maximize = state.maximizeCommentEntry
    val colors = LocalInterfaceStyleColors.current
    val draft = state.annotationDraft
    // The title depends only on annotationEditorIsNew. The editor below gets the inverse of the
    // same flag as editingExistingAnnotation.
    val title = stringResource(if (state.annotationEditorIsNew) Res.string.annotations_new_annotation_title else Res.string.annotations_edit_annotation_title)
    // Cancel and dismissing the dialog both send DismissEditor, so closing the dialog in either
    // way is handled the same.
    TaskDialogScaffold(
        visible = state.annotationEditorOpen,
        onDismissRequest = { onEvent(AnnotationsUiEvent.DismissEditor) },
        modifier = modifier,
        header = {
            TaskDialogConfirmCancelHeader(
                title,
                { onEvent(AnnotationsUiEvent.SaveAnnotation) },
                { onEvent(AnnotationsUiEvent.DismissEditor) },
                isConfirmEnabled = state.annotationEditorCanSave,
                confirmButtonContentDescription = stringResource(Res.string.dialog_ok_cd),
                confirmButtonText = stringResource(Res.string.dialog_action_save),
                cancelButtonContentDescription = stringResource(Res.string.dialog_cancel_cd),
            ) {
                // Sends the same event as onMaximizeCommentEntryChanged in the editor below.
                // Either control flips the shared state, and the icon and description then follow
                // it.
                SquareIconButton(
                    onClick = {
                        onEvent(AnnotationsUiEvent.MaximizeCommentEntryChanged(!maximize))
                    },
                    icon = if (maximize) FenvoVanIcons.collapseAll else FenvoVanIcons.expandAll,
                    contentDescription = stringResource(
                        if (maximize) Res.string.annotations_editor_collapse_all_cd
                        else Res.string.annotations_editor_expand_all_cd
                    ),
                    tint = colors.foreground,
                )
                // The Box anchors the dropdown to the overflow button, so the menu opens next to
                // it rather than at the header's origin.
                Box {
                    SquareIconButton(
                        onClick = { onEvent(AnnotationsUiEvent.OverflowMenuExpandedChanged(true)) },
                        icon = FenvoVanIcons.moreVertical,
                        contentDescription = stringResource(Res.string.annotations_overflow_cd),
                        tint = colors.foreground,
                    )
                    // Visibility comes only from state.overflowMenuExpanded. Item clicks here send
                    // just their own event and never OverflowMenuExpandedChanged(false), so
                    // whether the menu closes after an item depends on how that event is handled.
                    InterfaceDropdownMenu(
                        expanded = state.overflowMenuExpanded,
                        onDismissRequest = { onEvent(AnnotationsUiEvent.OverflowMenuExpandedChanged(false)) },
                    ) {
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_add_section)) },
                            onClick = { onEvent(AnnotationsUiEvent.AddSection) },
                        )
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_export_xml)) },
                            onClick = { onEvent(AnnotationsUiEvent.ExportXml) },
                        )
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_properties)) },
                            onClick = { onEvent(AnnotationsUiEvent.ShowProperties) },
                        )
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_find_text)) },
                            onClick = { onEvent(AnnotationsUiEvent.ShowFindTextDialog) },
                        )
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_find_reference)) },
                            onClick = { onEvent(AnnotationsUiEvent.ShowReferenceDialog) },
                        )
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_styles)) },
                            onClick = { onEvent(AnnotationsUiEvent.ShowStylesDialog) },
                        )
                    }
                }
            }
        },
    ) {
        // onCategorySelected and onImportIntoPubMarksChanged rebuild from the draft captured in
        // this composition. Only the named field changes, and every other field keeps its value
        // from that draft.
        AnnotationEditor(
            draft = draft,
            categories = categories,
            highlightStyles = state.highlightStyleDefaults,
            editingExistingAnnotation = !state.annotationEditorIsNew,
            canImportIntoPubMarks = true,
            modifier = Modifier.fillMaxWidth(),
            onDraftChanged = { onEvent(AnnotationsUiEvent.AnnotationDraftChanged(it)) },
            onCategorySelected = { categoryId ->
                onEvent(AnnotationsUiEvent.AnnotationDraftChanged(draft.copy(categoryId = categoryId)))
            },
            onColorPickerDialogChanged = { onEvent(AnnotationsUiEvent.AnnotationColorPickerDialogChanged(it)) },
            onImportIntoPubMarksChanged = {
                onEvent(AnnotationsUiEvent.AnnotationDraftChanged(draft.copy(importIntoPubMarks = it)))
            },
            onTextFromCommentCopySelected = {
                onEvent(AnnotationsUiEvent.AnnotationWorkflowRequested(AnnotationsAnnotationWorkflow.CopyComment))
            },
            maximizeCommentEntry = maximize,
            onMaximizeCommentEntryChanged = { onEvent(AnnotationsUiEvent.MaximizeCommentEntryChanged(it)) },
            categoryMarkAvailable = { markName -> AnnotationsUiFormatting.isAnnotationCategoryMarkAvailable(markName) },
            categoryMarkName = { AnnotationsUiFormatting.annotationCategoryMarkNameForResourceKey(it) },
            onCategoryDraftChanged = { category, sectionKey, name, markFile ->
                onEvent(
                    AnnotationsUiEvent.AnnotationCategoryDraftChanged(
                        category = category,
                        sectionKey = sectionKey,
                        displayName = name,
                        markFileName = markFile,
                    ),
                )
            },
        )
    }
}

/**
 * Gives every overflow item the same colors, an 8 dp corner shape and a minimum height, so new
 * items need only text and a click handler.
 */
@Composable
private fun AnnotationsDropdownItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    // The 48 dp minimum keeps each item at the usual touch-target height even when its text is
    // short.
    DropdownMenuItem(
        onClick = onClick,
        colors = interfaceMenuItemColors(),
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.heightIn(min = 48.dp),
        text = text,
    )
}
