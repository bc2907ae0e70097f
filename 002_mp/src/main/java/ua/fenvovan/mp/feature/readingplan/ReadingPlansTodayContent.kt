/*
 * Shows today's portion of each reading plan as a scrollable list of collapsible sections, with a
 * message in place of the list when there are no sections. Each section header gives the plan
 * title, an optional ahead/behind note derived from `daysDiff`, and an align button. That button
 * sends `RequestAlignFirstUnreadToToday` with the section abbreviation through `onEvent`. The
 * separate confirmation dialog is composed only while `state.confirmAlignFirstUnreadAbbreviation`
 * is non-null, and it answers with a confirm or dismiss event. Which sections are collapsed is
 * held locally in the list composable, not in `ReadingPlansState`.
 */
package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.reading_plans_ahead
import ua.fenvovan.mp.shared.generated.resources.reading_plans_align_first_unread_cd
import ua.fenvovan.mp.shared.generated.resources.button_yes
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.reading_plans_behind
import ua.fenvovan.mp.shared.generated.resources.reading_plans_by_days
import ua.fenvovan.mp.shared.generated.resources.reading_plans_done_for_today
import ua.fenvovan.mp.shared.generated.resources.reading_plans_today_empty

val ReadingPlanItemTextIndent: Dp = UiDimensions.space2xl + UiDimensions.iconButtonSize

@Composable
fun ReadingPlansTodayContent(
    state: ReadingPlansState,
    onEvent: (ReadingPlansUiEvent) -> Unit,
    modifier: Modifier = Modifier.fillMaxSize(),
    endPadding: Dp = windowMarginDp(),
    showPlanAbbreviation: Boolean = false,
) {
    // Only the end padding can be overridden by callers; the start side always uses the window
    // margin.
    val startPadding = windowMarginDp()
    // The early return comes before `remember`, so the collapsed set is first computed when the
    // list becomes non-empty.
    if (state.todaySections.isEmpty()) {
        EmptyListMessage(
            text = stringResource(Res.string.reading_plans_today_empty),
            modifier = modifier
                .fillMaxWidth()
                .padding(start = startPadding, top = UiDimensions.spaceMd, end = endPadding, bottom = UiDimensions.spaceMd),
        )
        return
    }

    val listState = rememberLazyListState()
    // `remember` has no key, so the initial collapsed set is taken once. Later changes to `state`
    // do not reset what the user has expanded or collapsed. The set is also not saved across
    // leaving the composition.
    var collapsedAbbreviations by remember {
        mutableStateOf(state.initiallyCollapsedTodayAbbreviations())
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
        ) {
            // Each section contributes one header item, plus its reading items only while
            // expanded; a collapsed section leaves just its header in the list.
            state.todaySections.forEach { section ->
                val isExpanded = section.abbreviation !in collapsedAbbreviations
                // Keys must be unique in a `LazyColumn`, so abbreviations must not repeat across
                // sections. The "header-" prefix keeps this key apart from the item keys built
                // below.
                item(key = "header-${section.abbreviation}") {
                    TodayPlanHeader(
                        section = section,
                        showingAdvancingAndLagging = state.showingAdvancingAndLagging,
                        showPlanAbbreviation = showPlanAbbreviation,
                        expanded = isExpanded,
                        startPadding = startPadding,
                        endPadding = endPadding,
                        onToggle = {
                            collapsedAbbreviations = if (isExpanded) {
                                collapsedAbbreviations + section.abbreviation
                            } else {
                                collapsedAbbreviations - section.abbreviation
                            }
                        },
                        onAlignClick = {
                            onEvent(ReadingPlansUiEvent.RequestAlignFirstUnreadToToday(section.abbreviation))
                        },
                    )
                }
                if (isExpanded) {
                    val items = section.items
                    items(
                        count = items.size,
                        key = { index -> "${section.abbreviation}-${items[index].item.itemId()}" },
                        itemContent = { index ->
                            ReadingPlanItemContent(
                                items = items,
                                onEvent = onEvent,
                                startPadding = startPadding,
                                endPadding = endPadding,
                            )(this, index)
                        },
                    )
                }
            }
        }
        // The scrollbar overlays the list inside the same `Box` and follows it through the shared
        // `listState`.
        LazyListScrollBar(listState)
    }
}

@Composable
private fun TodayPlanHeader(
    section: ReadingPlansTodaySection,
    showingAdvancingAndLagging: Boolean,
    showPlanAbbreviation: Boolean,
    expanded: Boolean,
    startPadding: Dp,
    endPadding: Dp,
    onToggle: () -> Unit,
    onAlignClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val statusComment = todayAdvanceLagComment(
        daysDiff = section.daysDiff,
        showingAdvancingAndLagging = showingAdvancingAndLagging,
    )
    // The button appears for any non-zero difference, ahead or behind, whether or not the
    // ahead/behind note is shown.
    val showAlignButton = section.daysDiff != 0

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = startPadding, end = endPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this inner row toggles the section. The align button sits outside it, so tapping
        // that button does not collapse or expand.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onToggle)
                .padding(vertical = UiDimensions.spaceMd),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so the title next to it is what gets announced
            // for the toggle.
            Icon(
                imageVector = if (expanded) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
                contentDescription = null,
                modifier = Modifier.size(UiDimensions.collapsibleSectionIconSize),
                tint = colors.foreground,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TodayPlanTitle(
                    section = section,
                    showPlanAbbreviation = showPlanAbbreviation,
                )
                // An empty string means no note, so no second line is laid out.
                if (statusComment.isNotEmpty()) {
                    Text(
                        text = statusComment,
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        if (showAlignButton) {
            SquareIconButton(
                onClick = onAlignClick,
                imageVector = FenvoVanIcons.adjust,
                contentDescription = stringResource(Res.string.reading_plans_align_first_unread_cd),
            )
        }
    }
}

@Composable
private fun TodayPlanTitle(
    section: ReadingPlansTodaySection,
    showPlanAbbreviation: Boolean,
) {
    val colors = interfaceStyleColors()
    // Without abbreviations the description is shown alone, with no line limit, so it may wrap.
    if (!showPlanAbbreviation) {
        Text(
            text = section.description,
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    val description = section.description.trim()
    // Example: description "  Gen " trims to "Gen". Against abbreviation "gen" that is not
    // distinct, so only the abbreviation is shown. A blank description is likewise not distinct.
    val hasDistinctDescription = description.isNotEmpty() && !description.equals(section.abbreviation, ignoreCase = true)
    if (!hasDistinctDescription) {
        Text(
            text = section.abbreviation,
            color = colors.foreground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    // The row is `Alignment.Top`, but each text uses `alignByBaseline`, so the two type sizes
    // share a baseline.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = section.abbreviation,
            modifier = Modifier.alignByBaseline(),
            color = colors.foreground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The weight gives the description only the width left after the abbreviation, and the
        // description is cut with an ellipsis on a single line.
        Text(
            text = description,
            modifier = Modifier
                .weight(1f)
                .alignByBaseline(),
            color = colors.ancillaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun ReadingPlansTodayAlignConfirmDialog(
    state: ReadingPlansState,
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    // A null abbreviation means no alignment is awaiting confirmation, and nothing is composed.
    if (state.confirmAlignFirstUnreadAbbreviation == null) return

    // The outside-dismiss request and the cancel button send the same Dismiss event. Only the yes
    // button confirms.
    AppAlertDialog(
        onDismissRequest = {
            onEvent(ReadingPlansUiEvent.DismissAlignFirstUnreadToToday)
        },
        confirmButton = {
            SecondaryActionButton(
                onClick = {
                    onEvent(ReadingPlansUiEvent.ConfirmAlignFirstUnreadToToday)
                },
                content = readingPlansAlignConfirmLabel(),
            )
        },
        dismissButton = {
            SecondaryActionButton(
                onClick = {
                    onEvent(ReadingPlansUiEvent.DismissAlignFirstUnreadToToday)
                },
                content = readingPlansAlignDismissLabel(),
            )
        },
        text = readingPlansAlignConfirmText(),
    )
}

@Composable
private fun todayAdvanceLagComment(
    daysDiff: Int,
    showingAdvancingAndLagging: Boolean,
): String {
    // When the setting is off, an empty string is returned, and the header then skips the note
    // entirely.
    if (!showingAdvancingAndLagging) return ""
    // A difference of 1 means exactly today's portion has been read; more than that is reading ahead.
    return when {
        // Example: `daysDiff` -3 gives count 3, shown as the "behind" text followed by the plural
        // form for 3 days.
        daysDiff < 0 -> {
            val count = -daysDiff
            "${stringResource(Res.string.reading_plans_behind)} ${pluralStringResource(Res.plurals.reading_plans_by_days, count, count)}"
        }

        daysDiff == 1 -> stringResource(Res.string.reading_plans_done_for_today)
        // Today's portion is excluded from the count. Example: `daysDiff` 4 gives count 3 days
        // ahead.
        daysDiff > 1 -> {
            val count = daysDiff - 1
            "${stringResource(Res.string.reading_plans_ahead)} ${pluralStringResource(Res.plurals.reading_plans_by_days, count, count)}"
        }

        else -> ""
    }
}

/**
 * These labels return lambdas with a `RowScope` receiver to fit the content slot of
 * `SecondaryActionButton`.
 */
private fun readingPlansAlignConfirmLabel(): @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.button_yes))
}

private fun readingPlansAlignDismissLabel(): @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.action_cancel))
}

/**
 * The dialog body reuses the string that serves as the align button's content description.
 */
private fun readingPlansAlignConfirmText(): @Composable () -> Unit = {
    Text(stringResource(Res.string.reading_plans_align_first_unread_cd))
}
