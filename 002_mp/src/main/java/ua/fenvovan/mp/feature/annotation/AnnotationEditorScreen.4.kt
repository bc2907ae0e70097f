package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.TextFieldUndoState
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_category

/**
 * Builds the annotation editor body: an optional category dropdown, then a maximized comment, a
 * side-by-side layout or a portrait layout.
 */
@Composable
private fun AnnotationEditorScreenLambda5(
    maximize: Boolean,
    draft: AnnotationsAnnotationDraft,
    state: AnnotationsState,
    onEvent: (AnnotationsUiEvent) -> Unit,
    commentUndoState: TextFieldUndoState,
    onCommentChange: (String) -> Unit,
    useSideBySideLayout: Boolean,
    isNew: Boolean,
    textButtonColors: ButtonColors,
    formatTimestamp: (String) -> String,
    categoryName: String,
    taskDialogScaffold: ColumnScope
) {
            // In maximized mode the dropdown is skipped, so the comment field's weight(1f) gets
            // the full height.
            Column(modifier = Modifier.fillMaxSize()) {

                // --- Category dropdown (hidden in maximized comment mode) ---
                if (!maximize) {
                    // The label is passed only when categoryName is blank. Otherwise takeIf yields
                    // null and no label is shown. Selecting a category sends a copy of the whole
                    // draft with just categoryId replaced.
                    AnnotationsCategoryDropdown(
                        selectedCategoryId = draft.categoryId,
                        categories = state.categories,
                        annotationCountByCategoryId = state.annotationCountByCategoryId,
                        onCategorySelected = { categoryId ->
                            onEvent(AnnotationsUiEvent.UpdateAnnotationDraft(draft.copy(categoryId = categoryId)))
                        },
                        label = stringResource(Res.string.annotations_editor_category).takeIf { categoryName.isBlank() },
                        onRequestCounts = {
                            onEvent(AnnotationsUiEvent.RequestCategoryUsageCounts)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = UiDimensions.spaceMd),
                    )
                }

                // --- Layout: comment maximize / side-by-side / portrait ---
                if (maximize) {
                    // Only the comment field fills the dialog
                    AnnotationEditorCommentField(
                        comment = draft.comment,
                        undoState = commentUndoState,
                        onCommentChange = onCommentChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    )
                } else if (useSideBySideLayout) {
                    // The Row takes the height left below the dropdown. The two child columns each
                    // have weight(1f), so they split the width evenly.
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                        ) {
                            // weight(1f) lets the comment field grow while the preceding-comment
                            // row below keeps its natural height.
                            AnnotationEditorCommentField(
                                comment = draft.comment,
                                undoState = commentUndoState,
                                onCommentChange = onCommentChange,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                            )
                            // Toggling sends a copy of the draft with only commentIsPreceding
                            // changed.
                            AnnotationCommentPrecedingRow(
                                checked = draft.commentIsPreceding,
                                onCheckedChange = { preceding ->
                                    onEvent(AnnotationsUiEvent.UpdateAnnotationDraft(
                                        draft.copy(commentIsPreceding = preceding)
                                    ))
                                },
                            )
                        }
                        // The start padding puts a gap between the columns, and it comes out of
                        // this column's half.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .padding(start = UiDimensions.spaceMd),
                        ) {
                            // The "to" picker is enabled only once the draft has a positive
                            // bookNumber, while the "from" picker is always enabled.
                            AnnotationPositionSelectionRow(
                                fromLabel = state.fromLabel,
                                toLabel = state.toLabel,
                                fromEnabled = true,
                                toEnabled = draft.bookNumber > 0,
                                colors = textButtonColors,
                                onFromClick = { onEvent(AnnotationsUiEvent.OpenFromPositionPicker) },
                                onToClick = { onEvent(AnnotationsUiEvent.OpenToPositionPicker) },
                            )
                            // The preview takes the leftover height of the right column, which
                            // keeps the dates row at the bottom.
                            AnnotationVersePreview(
                                loading = state.versePreviewLoading,
                                text = state.versePreviewText,
                                modifier = Modifier.fillMaxWidth().weight(1f),
                            )
                            // The dates row appears only for an existing annotation with at least
                            // one non-blank timestamp. A new draft never shows it, even when
                            // timestamps are set.
                            if (!isNew && (!draft.createdAt.isNullOrBlank() || !draft.modifiedAt.isNullOrBlank())) {
                                AnnotationEditorDatesRow(
                                    createdAt = draft.createdAt,
                                    modifiedAt = draft.modifiedAt,
                                    formatTimestamp = formatTimestamp,
                                )
                            }
                        }
                    }
                } else {
                    // Portrait mode
                    AnnotationEditorPortraitLayout(
                        scope = this@Column,
                        draft = draft,
                        state = state,
                        isNew = isNew,
                        textButtonColors = textButtonColors,
                        formatTimestamp = formatTimestamp,
                        commentUndoState = commentUndoState,
                        onCommentChange = onCommentChange,
                        onEvent = onEvent,
                    )
                }
            }
}
