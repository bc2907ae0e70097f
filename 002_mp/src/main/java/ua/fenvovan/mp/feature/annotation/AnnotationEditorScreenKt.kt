/*
 * Builds parts of the annotation editor: a row of created and modified timestamps, a helper that
 * turns edited comment text into a draft update, and category entries for the overflow menu. Each
 * piece reads the draft and state it is handed and reports user actions only through the onEvent
 * callback as AnnotationsUiEvent values. Menu clicks close the overflow menu before sending their
 * action.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_add_category
import ua.fenvovan.mp.shared.generated.resources.annotations_edit_this_category
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_created
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_modified

/**
 * Builds two optional localized labels and hands them to AnnotationTimestampPairRow, where null
 * leaves a label out. For example, if createdAt and modifiedAt are both "T", createdText is null
 * and only the modified label appears.
 */
@Composable
internal fun AnnotationEditorDatesRow(
    createdAt: String?,
    modifiedAt: String?,
    formatTimestamp: (String) -> String,
    modifier: Modifier = Modifier,
) {
    // The creation date is only shown when it differs from the modification date.
    val createdText = (if ((!createdAt.isNullOrBlank() && createdAt != modifiedAt)) stringResource(
        Res.string.annotations_editor_created,
        formatTimestamp(createdAt)
    ) else null)
    // A null or blank modifiedAt gives null without calling formatTimestamp.
    val modifiedText =
        if (modifiedAt.isNullOrBlank()) null else stringResource(
            Res.string.annotations_editor_modified,
            formatTimestamp(modifiedAt)
        )
    AnnotationTimestampPairRow(
        createdText,
        modifiedText,
        modifier = modifier.padding(top = UiDimensions.spaceSm),
    )
}

/**
 * Sends a copy of the given draft with only comment replaced, so every other field keeps whatever
 * value the passed draft holds.
 */
private fun annotationDraftTextChanged(
    onEvent: (AnnotationsUiEvent) -> Unit,
    draft: AnnotationsAnnotationDraft,
    text: String,
) {
    onEvent(AnnotationsUiEvent.AnnotationDraftChanged(draft.copy(comment = text)))
}

// Overflow menu entries: always "add category", plus "edit this category" when the draft
// belongs to an existing, non-default category.
@Composable
internal fun ColumnScope.categoryMenuItems(
    onEvent: (AnnotationsUiEvent) -> Unit,
    draft: AnnotationsAnnotationDraft,
    state: AnnotationsState,
    colors: InterfaceStyleColors,
) {
    // Shown for every draft; the click lambda is remembered by onEvent, so it is rebuilt only when
    // the callback changes.
    InterfaceDropdownMenuItem(
        text = {
            Text(
                stringResource(Res.string.annotations_add_category),
                color = colors.foreground
            )
        },
        onClick = remember(onEvent) {
            {
                // The close event is sent first, then the category action.
                onEvent(AnnotationsUiEvent.OverflowMenuExpandedChanged(false))
                onEvent(AnnotationsUiEvent.AddCategory)
            }
        },
    )
    // A draft whose categoryId is no longer in state.categories gets no edit entry.
    if (!draft.categoryId.isNullOrBlank() && draft.categoryId != "default" && state.categories.any { it.id == draft.categoryId }) {
        // Keyed on draft as well, so the remembered lambda sends the current categoryId.
        InterfaceDropdownMenuItem(
            text = {
                Text(
                    stringResource(Res.string.annotations_edit_this_category),
                    color = colors.foreground
                )
            },
            onClick = remember(onEvent, draft) {
                {
                    onEvent(AnnotationsUiEvent.OverflowMenuExpandedChanged(false))
                    onEvent(AnnotationsUiEvent.EditCategory(draft.categoryId))
                }
            },
        )
    }
}
