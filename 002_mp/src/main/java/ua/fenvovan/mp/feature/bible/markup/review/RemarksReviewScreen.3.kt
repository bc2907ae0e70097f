package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.remarks_review_collapse_all_cd
import ua.fenvovan.mp.shared.generated.resources.remarks_review_copy_cd
import ua.fenvovan.mp.shared.generated.resources.remarks_review_expand_all_cd

// Header action buttons of the remarks review screen: copy, expand/collapse and the overflow menu,
// which differ between selection mode and browsing.
@Composable
private fun RemarksReviewHeaderActions(
    state: RemarksReviewState,
    filteredItems: List<RemarksReviewListItem>,
    filteredCount: Int,
    groups: List<*>,
    onEvent: (RemarksReviewUiEvent) -> Unit
) {
    // Read once outside the animated content, so the outgoing and incoming rows share the same
    // tint while they cross-fade.
    val actionTextColor = selectionModeAwareContentColor()
    // Keyed on selection mode, so toggling it animates between the selection and browsing button
    // sets. Inside, use isSelectionMode rather than state.selectionMode, because both rows can be
    // composed at once during the transition.
    AnimatedContent(
        targetState = state.selectionMode,
        transitionSpec = { remarksReviewContentTransform() },
        label = "remarksReviewHeaderActions"
    ) { isSelectionMode ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isSelectionMode) {
                // Shows selected over visible count, for example "3 / 12". Tapping it copies
                // references, while the icon next to it copies the selected remarks.
                Text(
                    text = "${state.selectedKeys.size} / $filteredCount",
                    color = actionTextColor,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .clickable { onEvent(RemarksReviewUiEvent.CopyReferences) }
                        .padding(end = UiDimensions.spaceMd)
                )
                SquareIconButton(
                    onClick = { onEvent(RemarksReviewUiEvent.CopySelected) },
                    icon = FenvoVanIcons.copy,
                    contentDescription = stringResource(Res.string.remarks_review_copy_cd),
                    tint = actionTextColor
                )
                // Both menus share the single overflowMenuExpanded flag, and dismissal reports the
                // new expanded value back through onEvent.
                RemarksReviewOverflowMenu(
                    expanded = state.overflowMenuExpanded,
                    onDismiss = { onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(it)) },
                    tint = actionTextColor
                ) {
                    remarksReviewSelectionMenuItems(onEvent)
                }
            } else {
                // Disabled while there are no groups, since there is nothing to expand.
                SquareIconButton(
                    onClick = { onEvent(RemarksReviewUiEvent.ExpandAll) },
                    icon = FenvoVanIcons.expandAll,
                    contentDescription = stringResource(Res.string.remarks_review_expand_all_cd),
                    enabled = groups.isNotEmpty(),
                    tint = actionTextColor
                )
                SquareIconButton(
                    onClick = { onEvent(RemarksReviewUiEvent.CollapseAll) },
                    icon = FenvoVanIcons.collapseAll,
                    contentDescription = stringResource(Res.string.remarks_review_collapse_all_cd),
                    enabled = groups.isNotEmpty(),
                    tint = actionTextColor
                )
                RemarksReviewOverflowMenu(
                    expanded = state.overflowMenuExpanded,
                    onDismiss = { onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(it)) },
                    tint = actionTextColor
                ) {
                    // Unlike the selection menu, the browse menu also receives the filtered items.
                    remarksReviewBrowseMenuItems(onEvent, filteredItems)
                }
            }
        }
    }
}
