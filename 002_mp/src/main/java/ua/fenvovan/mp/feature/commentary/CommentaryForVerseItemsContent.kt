/*
 * Renders one row of the commentary-for-verse list as a composable item lambda, reading the shared
 * CommentaryForVerseState to decide selection colours, expansion and search highlighting. Each
 * call looks up the item by index, derives selected and expanded flags, and lays out the header,
 * reference and body text in a Column inside a Box. The Box lets an expanded item overlay an extra
 * collapse button at its top end. User actions are not handled here: each click builds a callback
 * from onEvent and the index through the remembered action helpers.
 */
package ua.fenvovan.mp.feature.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_collapse_cd
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_expand_cd

/**
 * Implements the composable function type LazyItemScope.(Int) -> Unit, so an instance can be
 * handed directly to a lazy list as per-index item content, with invoke receiving the item scope
 * and index.
 */
internal class CommentaryForVerseItemsContent(
    private val items: List<CommentaryForVerseItem>,
    private val state: CommentaryForVerseState,
    private val colors: InterfaceStyleColors,
    private val onEvent: (CommentaryForVerseUiEvent) -> Unit,
    private val commentaryContentTextStyle: TextStyle,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        itemIndex: Int,
    ) {
        // The index must be within items, otherwise the list lookup throws; the caller's item
        // count has to match items.size.
        val item = items[itemIndex]
        // Selection styling and click handling exist only while copyingOnClick is non-null;
        // selectedIndexes left over from an earlier session are ignored once it becomes null.
        val isSelectionActive = state.copyingOnClick != null
        val isSelected = isSelectionActive && state.selectedIndexes.contains(itemIndex)
        val isExpanded = itemIndex in state.expandedIndexes
        val canShowExpandIcon = item.isExpandable
        val primaryTextColor = if (isSelected) colors.selectionForeground else colors.foreground
        // Selected rows dim secondary text to 82 percent opacity of the selection foreground, so
        // it still contrasts with the selection background.
        val secondaryTextColor =
            if (isSelected) {
                colors.selectionForeground.copy(alpha = 0.82f)
            } else {
                colors.ancillaryText
            }

        Box(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Background and click handling are applied before both paddings, so the highlight and
            // the clickable area cover the padded region, not just the text.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .then(
                            if (isSelected) {
                                Modifier.background(colors.selectionBackground)
                            } else {
                                Modifier
                            },
                        ).then(
                            if (isSelectionActive) {
                                // The click callback is also keyed on state so it is rebuilt
                                // whenever the state changes. The long-click callback depends only
                                // on onEvent and the index.
                                Modifier.combinedClickable(
                                    onLongClick = remember(onEvent, itemIndex) { longClickAction(onEvent, itemIndex) },
                                    onClick = remember(onEvent, itemIndex, state) { clickAction(onEvent, itemIndex, state) },
                                )
                            } else {
                                Modifier
                            },
                        ).padding(horizontal = dialogHorizontalPadding())
                        .padding(top = UiDimensions.spaceMd),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Leaves room for the collapse button drawn over the top end of an expanded item
                val expandButtonTrailingPadding =
                    if (isExpanded && canShowExpandIcon) {
                        ArticleExpandButtonSize
                    } else {
                        0.dp
                    }

                // The end padding reserves one button width while expanded, so header text never
                // runs under the overlaid collapse button.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(end = expandButtonTrailingPadding),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = item.moduleAbbreviation,
                        color = primaryTextColor,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The description appears only when the setting is on and the text is not
                    // blank. Weight 1f gives it whatever width the abbreviation leaves, capped at
                    // two lines with an ellipsis.
                    if (state.showModuleDescriptions && item.moduleDescription.isNotBlank()) {
                        Text(
                            modifier = Modifier.weight(1f),
                            text = item.moduleDescription,
                            color = secondaryTextColor,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // A blank reference produces no Text at all, so the preceding spacing is not added
                // for items without one.
                if (item.applicabilityReference.isNotBlank()) {
                    // The reference is clipped to a single bold line and is highlighted against
                    // the debounced filter text, the same text the body uses.
                    Text(
                        text =
                            withHighlightedSearchMatches(
                                text = item.applicabilityReference,
                                searchText = state.debouncedFilterText,
                            ),
                        modifier = Modifier.padding(top = UiDimensions.spaceXs),
                        color = primaryTextColor,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Collapsed items show previewText and expanded ones show fullPlainText. Both go
                // through the same highlighting and text style, so switching state only swaps the
                // string.
                if (!isExpanded) {
                    Text(
                        text =
                            withHighlightedSearchMatches(
                                text = item.previewText,
                                searchText = state.debouncedFilterText,
                            ),
                        modifier = Modifier.padding(top = UiDimensions.spaceXs),
                        color = primaryTextColor,
                        style = commentaryContentTextStyle,
                    )
                } else {
                    Text(
                        text =
                            withHighlightedSearchMatches(
                                text = item.fullPlainText,
                                searchText = state.debouncedFilterText,
                            ),
                        modifier = Modifier.padding(top = UiDimensions.spaceXs),
                        color = primaryTextColor,
                        style = commentaryContentTextStyle,
                    )
                }
                // Only expandable items get the bottom toggle. Its icon and content description
                // follow isExpanded: expandMore with the expand description when collapsed,
                // expandLess with the collapse description when expanded.
                if (canShowExpandIcon) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The full-width Box with CenterEnd alignment pins the button to the
                        // trailing edge below the body text.
                        SquareIconButton(
                            onClick = remember(onEvent, itemIndex) { expandIconAction(onEvent, itemIndex) },
                            imageVector = if (isExpanded) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
                            contentDescription =
                                stringResource(
                                    if (isExpanded) {
                                        Res.string.commentaries_for_verse_collapse_cd
                                    } else {
                                        Res.string.commentaries_for_verse_expand_cd
                                    },
                                ),
                            tint = primaryTextColor,
                            iconSize = ArticleExpandIconSize,
                            buttonSize = ArticleExpandButtonSize,
                            modifier = Modifier.align(Alignment.CenterEnd),
                        )
                    }
                }
            }
            // Uses the same condition as the trailing padding above, so the space reserved in the
            // header row and the overlaid button appear and disappear together.
            if (isExpanded && canShowExpandIcon) {
                // Drawn as a sibling of the Column inside the outer Box, so it overlays the item's
                // top end rather than taking layout space. Its top and end paddings match the
                // Column's, lining it up with the header row. It uses collapseButtonAction,
                // separate from the bottom toggle's expandIconAction.
                SquareIconButton(
                    onClick = remember(onEvent, itemIndex) { collapseButtonAction(onEvent, itemIndex) },
                    imageVector = FenvoVanIcons.expandLess,
                    contentDescription = stringResource(Res.string.commentaries_for_verse_collapse_cd),
                    tint = primaryTextColor,
                    iconSize = ArticleExpandIconSize,
                    buttonSize = ArticleExpandButtonSize,
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = UiDimensions.spaceMd)
                            .padding(end = dialogHorizontalPadding()),
                )
            }
        }
    }
}
