package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.remarks_review_exit_selection_cd
import ua.fenvovan.mp.shared.generated.resources.remarks_review_title
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_remarks

// Title header of the review dialog; while in selection mode its cancel action leaves selection.
@Composable
private fun RemarksReviewTitleDialog(
    state: RemarksReviewState,
    onDismiss: () -> Unit,
    onEvent: (RemarksReviewUiEvent) -> Unit,
    filteredCount: Int,
    groups: List<RemarksReviewGroup>,
    filteredItems: List<RemarksReviewItem>,
) {
    // selectionMode drives the busy flag, so the header's cancel action sends ExitSelection
    // instead of calling onDismiss.
    TaskDialogTitleHeader(
        title = stringResource(Res.string.remarks_review_title),
        onDismiss = onDismiss,
        busy = state.selectionMode,
        cancelContentDescription = stringResource(Res.string.remarks_review_exit_selection_cd),
        onCancelBusy = { onEvent(RemarksReviewUiEvent.ExitSelection) }
    ) {
        RemarksReviewTitleDialogContent(
            state = state,
            filteredCount = filteredCount,
            onEvent = onEvent,
            groups = groups,
            filteredItems = filteredItems
        )
    }
}

/**
 * Module and book-set controls are both disabled while selection mode is active, so the set of
 * reviewed remarks cannot change under an active selection.
 */
@Composable
private fun RemarksReviewModuleRow(
    onEvent: (RemarksReviewUiEvent) -> Unit,
    state: RemarksReviewState,
    profilePrefs: ProfilePrefs,
    currentBibleReference: BibleReference?,
    remarksBookSet: BookSetSelection,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding())
            .padding(bottom = UiDimensions.spaceMd),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(
            onClick = { onEvent(RemarksReviewUiEvent.OpenModuleSelection) },
            enabled = !state.selectionMode
        ) {
            Text(
                text = state.selectedModuleAbbreviation.ifBlank {
                    stringResource(Res.string.workspace_menu_remarks)
                },
                color = interfaceStyleColors().foreground,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // weight(1f) gives the chip the remaining row width after the module button takes its
        // natural size. currentBookNumber is null when no current reference exists.
        BookSetSelectionChip(
            selection = remarksBookSet,
            customBookSets = profilePrefs.bookSets.customBookSets,
            currentBookNumber = currentBibleReference?.bookNumber,
            bookInfos = state.bookInfos,
            onOpenSelector = { onEvent(RemarksReviewUiEvent.OpenBookSetSelector) },
            onOpenIndividualBooks = { onEvent(RemarksReviewUiEvent.OpenIndividualBooks) },
            modifier = Modifier.weight(1f),
            enabled = !state.selectionMode
        )
    }
}

/**
 * Every edit is forwarded as is, including an empty string when the field is cleared.
 */
private fun remarksReviewFilterTextChanged(onEvent: (RemarksReviewUiEvent) -> Unit, text: String) {
    onEvent(RemarksReviewUiEvent.FilterTextChanged(text))
}
