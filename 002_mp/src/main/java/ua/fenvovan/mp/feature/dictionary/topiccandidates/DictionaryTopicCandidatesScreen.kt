/*
 * Shows dictionary topic candidates in a dropdown whose width comes from measuring the text it
 * will display. The screen measures the widest topic title and the widest module abbreviation
 * through rememberTextColumnWidth, adds the fixed paddings and gap, and clamps the sum between
 * maxWidth and a floor that keeps the abbreviation column whole. Each group becomes one row.
 * Tapping the row selects a preferred module with isDirectLink false, while tapping one
 * abbreviation selects that module with isDirectLink true. The constants at the end feed both the
 * width sums and the row layout, so a change to one moves both.
 */
package ua.fenvovan.mp.feature.dictionary.topiccandidates

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidateGroup
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.actionmode.dropdownAnchorPosition

/**
 * Compact popup listing dictionary topic candidates, each with the modules that contain it.
 *
 * Width is based on the longest title and module list; [maxWidth] caps the width unless the
 * abbreviation column needs more, [maxHeight] caps the height.
 */
@Composable
fun DictionaryTopicCandidatesScreen(
    request: DictionaryTopicCandidatesRequest,
    onDismiss: () -> Unit,
    onSelect: (moduleAbbreviation: String, topic: String, isDirectLink: Boolean) -> Unit,
    maxWidth: Dp,
    maxHeight: Dp,
    currentModuleAbbreviations: Set<String> = emptySet(),
    controlPanelPlacement: ControlPanelPlacement? = ControlPanelPlacement.BOTTOM,
) {
    val topicTextStyle = MaterialTheme.typography.bodyLarge
    val abbreviationTextStyle = MaterialTheme.typography.bodyLarge
    // The topic column is the widest distinct displayTopic, at least TopicColumnMinWidth, plus a
    // fixed slack. No padding is added here because the row padding is counted once in
    // contentWidth.
    val topicColumnWidth = rememberTextColumnWidth(
        texts = remember(request.groups) {
            request.groups.map { it.displayTopic }.distinct()
        },
        style = topicTextStyle,
        fontWeight = FontWeight.Normal,
        minWidth = TopicColumnMinWidth,
        horizontalPadding = 0.dp,
    ) + TopicColumnWidthSlack
    val abbreviationColumnWidth = rememberTextColumnWidth(
        texts = remember(request.groups, currentModuleAbbreviations) {
            request.groups
                .flatMap { group ->
                    group.moduleAbbreviations.map { abbreviation ->
                        val isInUse = currentModuleAbbreviations.any {
                            it.equals(abbreviation, ignoreCase = true)
                        }
                        if (isInUse) "$abbreviation$CurrentAbbreviationSuffix" else abbreviation
                    }
                }
                .distinct()
        },
        style = abbreviationTextStyle,
        fontWeight = FontWeight.Normal,
        minWidth = AbbreviationColumnMinWidth,
        horizontalPadding = AbbreviationHorizontalPadding,
    )
    val contentWidth = RowHorizontalPadding * 2 +
        topicColumnWidth +
        TopicAbbreviationGap +
        abbreviationColumnWidth
    // This floor uses the topic minimum rather than the measured topic width, and it is applied
    // after the maxWidth cap, so it can win. With an abbreviation column of 60dp and gap G, the
    // floor is 24+48+G+60 = 132+G dp, and a maxWidth of 120dp still yields 132+G dp.
    val minimumWidthForFullAbbreviations = RowHorizontalPadding * 2 +
        TopicColumnMinWidth +
        TopicAbbreviationGap +
        abbreviationColumnWidth
    val dropdownWidth = contentWidth
        .coerceAtMost(maxWidth)
        .coerceAtLeast(minimumWidthForFullAbbreviations)

    InterfaceDropdownMenu(
        expanded = true,
        onDismissRequest = onDismiss,
        modifier = Modifier
            .width(dropdownWidth)
            .heightIn(max = maxHeight),
        anchorPosition = (controlPanelPlacement ?: ControlPanelPlacement.BOTTOM).dropdownAnchorPosition(),
        maxHeight = maxHeight,
    ) {
        // The column gets the dropdown width so rows filling max width line up with the computed
        // size.
        Column(
            modifier = Modifier.width(dropdownWidth),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            request.groups.forEach { group ->
                DictionaryTopicCandidateRow(
                    group = group,
                    currentModuleAbbreviations = currentModuleAbbreviations,
                    abbreviationColumnWidth = abbreviationColumnWidth,
                    topicTextStyle = topicTextStyle,
                    abbreviationTextStyle = abbreviationTextStyle,
                    onSelect = onSelect,
                )
            }
        }
    }
}

/**
 * Lays out one group as a row: topic on the left, its module abbreviations stacked on the right.
 */
@Composable
private fun DictionaryTopicCandidateRow(
    group: DictionaryTopicCandidateGroup,
    currentModuleAbbreviations: Set<String>,
    abbreviationColumnWidth: Dp,
    topicTextStyle: TextStyle,
    abbreviationTextStyle: TextStyle,
    onSelect: (moduleAbbreviation: String, topic: String, isDirectLink: Boolean) -> Unit,
) {
    val colors = interfaceStyleColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.dropdownMenuItemCompactMinHeight)
            .clickable {
                // Prefers the first abbreviation, in group order, that is currently in use,
                // otherwise the first one. For example, [A, B] with current {b} gives B. The group
                // needs at least one abbreviation here, because first() throws on an empty list.
                val preferredAbbreviation =
                    group.moduleAbbreviations.firstOrNull { abbreviation ->
                        currentModuleAbbreviations.any {
                            it.equals(abbreviation, ignoreCase = true)
                        }
                    } ?: group.moduleAbbreviations.first()
                // Passes the raw topic rather than displayTopic.
                onSelect(preferredAbbreviation, group.topic, false)
            }
            .padding(
                horizontal = RowHorizontalPadding,
                vertical = RowVerticalPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(TopicAbbreviationGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title whatever width remains, so it ellipsizes when the dropdown
        // was capped below contentWidth.
        Text(
            text = group.displayTopic,
            modifier = Modifier.weight(1f),
            color = colors.foreground,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = topicTextStyle,
        )
        // requiredWidth keeps the measured width even when the row offers less, which is why the
        // dropdown floor reserves it.
        Column(
            modifier = Modifier.requiredWidth(abbreviationColumnWidth),
            verticalArrangement = Arrangement.spacedBy(AbbreviationSpacing),
            horizontalAlignment = Alignment.End,
        ) {
            // The column keeps its measured width (current-module marks included);
            // long names clip on one line.
            group.moduleAbbreviations.forEach { abbreviation ->
                val isInUse = currentModuleAbbreviations.any {
                    it.equals(abbreviation, ignoreCase = true)
                }
                val displayAbbreviation = if (isInUse) {
                    "$abbreviation$CurrentAbbreviationSuffix"
                } else {
                    abbreviation
                }
                // This clickable sits inside the row's clickable and handles taps on the
                // abbreviation itself. It sends the abbreviation without the check mark.
                Text(
                    text = displayAbbreviation,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(abbreviation, group.topic, true) }
                        .padding(
                            horizontal = AbbreviationHorizontalPadding,
                            vertical = AbbreviationVerticalPadding,
                        ),
                    color = colors.hyperlink,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                    style = abbreviationTextStyle,
                )
            }
        }
    }
}

/**
 * Measures every text on a single line, takes the widest pixel width, adds the padding on both
 * sides, converts to dp and never returns less than minWidth. An empty list returns minWidth. The
 * result is recomputed only when a key changes.
 */
@Composable
private fun rememberTextColumnWidth(
    texts: List<String>,
    style: TextStyle,
    fontWeight: FontWeight,
    minWidth: Dp,
    horizontalPadding: Dp,
): Dp {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // The explicit weight overrides the style's, so measurement uses the same weight the Text
    // calls apply.
    val measuredStyle = style.copy(fontWeight = fontWeight)
    return remember(texts, measuredStyle, density, minWidth, horizontalPadding) {
        if (texts.isEmpty()) {
            minWidth
        } else {
            val maxTextWidth = texts.maxOf { text ->
                textMeasurer.measure(
                    text = AnnotatedString(text),
                    style = measuredStyle,
                    softWrap = false,
                    maxLines = 1,
                ).size.width
            }
            // The padding is doubled for both sides and rounded to whole pixels to add to the
            // integer width. For example, at density 2, a 90px text plus 6dp per side (24px) gives
            // 114px, or 57dp, which is above the 40dp floor.
            val paddingPx = with(density) { (horizontalPadding * 2).roundToPx() }
            val measuredWidth = with(density) { (maxTextWidth + paddingPx).toDp() }
            measuredWidth.coerceAtLeast(minWidth)
        }
    }
}

private val RowHorizontalPadding = 12.dp
private val RowVerticalPadding = 6.dp
private val AbbreviationSpacing = 2.dp
private val TopicAbbreviationGap = UiDimensions.space2xl
private val AbbreviationHorizontalPadding = 6.dp
private val AbbreviationVerticalPadding = 4.dp
/**
 * Also used as the topic share of the dropdown's minimum width.
 */
private val TopicColumnMinWidth = 48.dp
private val AbbreviationColumnMinWidth = 40.dp
/**
 * Added on top of the measured topic width.
 */
private val TopicColumnWidthSlack = 8.dp
/**
 * Appended to in-use abbreviations both when measuring and when rendering, so the two widths
 * agree.
 */
private const val CurrentAbbreviationSuffix = " ✓"
