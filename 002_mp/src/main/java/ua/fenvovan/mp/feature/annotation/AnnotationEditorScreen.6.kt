package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import ua.fenvovan.mp.common.ui.control.TextFieldUndoState

@Composable
private fun BoxWithConstraintsScope.AnnotationEditorPortraitContent(
    state: AnnotationsState,
    verseTextStyle: TextStyle,
    textMeasurer: TextMeasurer,
    containerHeightPx: MutableIntState,
    checkboxHeightPx: MutableIntState,
    fromToHeightPx: MutableIntState,
    datesHeightPx: MutableIntState,
    draft: AnnotationsAnnotationDraft,
    commentUndoState: TextFieldUndoState,
    onCommentChange: (String) -> Unit,
    onEvent: (AnnotationsUiEvent) -> Unit,
    textButtonColors: ButtonColors,
    showDates: Boolean,
    formatTimestamp: (String) -> String,
) {
    // The verse is measured at the container's full width to get its height. The result is
    // remembered per text, width and style, and blank text counts as 0 without measuring.
    val verseTextHeightPx = remember(state.versePreviewText, constraints.maxWidth, verseTextStyle) {
        if (state.versePreviewText.isBlank()) {
            0
        } else {
            textMeasurer.measure(
                text = state.versePreviewText,
                style = verseTextStyle,
                constraints = Constraints(maxWidth = constraints.maxWidth),
            ).size.height
        }
    }
    // Height left for the comment and the verse preview once the fixed rows are laid out.
    val availableBottomHeightPx =
        (containerHeightPx.intValue - checkboxHeightPx.intValue - fromToHeightPx.intValue - datesHeightPx.intValue)
            .coerceAtLeast(0)
    // Halve only when the verse text needs more than half of the space left, e.g. 500 px of verse
    // against 800 px left. Then both weighted children split the free height evenly. The
    // containerHeightPx > 0 check keeps this off until the container has reported a real size.
    val shouldHalveVerseAndCommentHeights = containerHeightPx.intValue > 0 && verseTextHeightPx > availableBottomHeightPx / 2
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Weight 1 gives the comment all leftover height, unless the verse preview is weighted
        // too.
        AnnotationEditorCommentField(
            comment = draft.comment,
            undoState = commentUndoState,
            onCommentChange = onCommentChange,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )
        // This row reports its height into checkboxHeightPx for the next pass. The callback is
        // keyed on draft so it copies the current draft.
        AnnotationCommentPrecedingRow(
            checked = draft.commentIsPreceding,
            onCheckedChange = remember(onEvent, draft) {
                { checked: Boolean ->
                    onEvent(
                        AnnotationsUiEvent.AnnotationDraftChanged(
                            draft.copy(commentIsPreceding = checked),
                        ),
                    )
                }
            },
            modifier = Modifier.onSizeChanged { checkboxHeightPx.intValue = it.height },
        )
        // The title shows only when draft.bookNumber is above 0.
        AnnotationPositionSelectionRow(
            fromLabel = state.fromLabel,
            toLabel = state.toLabel,
            enabled = true,
            showTitle = draft.bookNumber > 0,
            textButtonColors = textButtonColors,
            onSelectFrom = remember(onEvent) { { onEvent(AnnotationsUiEvent.OpenFromPositionPicker) } },
            onSelectTo = remember(onEvent) { { onEvent(AnnotationsUiEvent.OpenToPositionPicker) } },
            modifier = Modifier.onSizeChanged { fromToHeightPx.intValue = it.height },
        )
        AnnotationVersePreview(
            loading = state.versePreviewLoading,
            text = state.versePreviewText,
            modifier = if (shouldHalveVerseAndCommentHeights) {
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
            } else {
                // Without a weight, the preview takes only its own content height.
                Modifier.fillMaxWidth()
            },
        )
        if (showDates) {
            AnnotationEditorDatesRow(
                createdAt = draft.createdAt,
                modifiedAt = draft.modifiedAt,
                formatTimestamp = formatTimestamp,
                modifier = Modifier.onSizeChanged { datesHeightPx.intValue = it.height },
            )
        }
    }
}
