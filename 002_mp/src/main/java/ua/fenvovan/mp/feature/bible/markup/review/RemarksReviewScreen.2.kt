package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

@Composable
private fun RemarksReviewRow(
    item: RemarksReviewItem,
    filterQuery: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val bodyText = rememberRemarksReviewBodyText(item, filterQuery)
    val positionText = rememberRemarksReviewPositionText(item, filterQuery)
    // The selection highlight is the selection foreground colour at 28% opacity, drawn only when
    // selected.
    val selectionColor = interfaceStyleColors().selectionForeground.copy(alpha = 0.28f)
    // Clip comes before background and click handling, so the selection tint and the press ripple
    // both follow the rounded corners. Padding comes after, so the padded area is clickable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .then(
                if (selected) Modifier.background(selectionColor) else Modifier
            )
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            )
            .padding(dialogListItemPadding(UiDimensions.spaceMd / 2)),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd / 2),
        horizontalAlignment = Alignment.Start,
    ) {
        // The bold position line sits above the remark body, spaced by half of spaceMd.
        Text(
            positionText,
            style = MaterialTheme.typography.bodyMedium,
            color = interfaceStyleColors().foreground,
            fontWeight = FontWeight.Bold,
        )
        Text(
            bodyText,
            style = MaterialTheme.typography.bodyMedium,
            color = interfaceStyleColors().foreground,
        )
    }
}

// Fields the list filter matches against.
private fun filterKeys(item: RemarksReviewItem): List<String> = listOf(
    item.filterText,
    item.positionLabel,
    item.bookTitle,
)

/**
 * The incoming content fades in over 180 ms while the outgoing content fades out over 120 ms, both
 * at once.
 */
private fun AnimatedContentTransitionScope<*>.remarksReviewContentTransform() =
    fadeIn(animationSpec = tween(180)) togetherWith fadeOut(animationSpec = tween(120))

@Composable
private fun ColumnScope.RemarksReviewOverflowMenuItems(onEvent: (RemarksReviewUiEvent) -> Unit) {
    // remember(onEvent) keeps one lambda per onEvent, so recomposition hands the item a stable
    // onClick.
    InterfaceDropdownMenuItem(
        text = { Text("Share") },
        onClick = remember(onEvent) {
            {
                // The menu is collapsed before the action event is sent, so it closes whatever the
                // action then does. Every item here follows the same order.
                onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(false))
                onEvent(RemarksReviewUiEvent.ShareSelected)
            }
        },
    )
    InterfaceDropdownMenuItem(
        text = { Text("Delete") },
        onClick = remember(onEvent) {
            {
                onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(false))
                onEvent(RemarksReviewUiEvent.RequestDeleteConfirm)
            }
        },
    )
}

/**
 * Overload with the filtered list. Report and export are enabled only while the filter leaves at
 * least one item.
 */
@Composable
private fun ColumnScope.RemarksReviewOverflowMenuItems(
    onEvent: (RemarksReviewUiEvent) -> Unit,
    filteredItems: List<RemarksReviewItem>,
) {
    InterfaceDropdownMenuItem(
        text = { Text("Form report") },
        onClick = remember(onEvent) {
            {
                onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(false))
                onEvent(RemarksReviewUiEvent.OpenReportFormatDialog)
            }
        },
        enabled = filteredItems.isNotEmpty(),
    )
    InterfaceDropdownMenuItem(
        text = { Text("Export to CSV") },
        onClick = remember(onEvent) {
            {
                onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(false))
                onEvent(RemarksReviewUiEvent.OpenExportConfirmDialog)
            }
        },
        enabled = filteredItems.isNotEmpty(),
    )
}
