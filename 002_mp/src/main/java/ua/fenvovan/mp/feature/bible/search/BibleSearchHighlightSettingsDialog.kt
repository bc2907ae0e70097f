/*
 * Builds a dialog for choosing which word highlight colors, underline colors and underline styles
 * a Bible search should match. The public composable reads the palettes from the current
 * appearance style and hands each of the three filters to one shared group composable. Each group
 * renders an "all" checkbox, select-all and clear buttons, and one toggleable row per index with a
 * preview. The dialog keeps no selection of its own: every change leaves through a callback and
 * returns as new parameters, and only the groups' expand flags live in local remembered state.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.shared.generated.resources.button_book_clear_all
import ua.fenvovan.mp.shared.generated.resources.button_book_select_all
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.CollapsibleGroupHeaderRow
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.feature.bible.rendering.getMarkupUnderlineTypeCount
import ua.fenvovan.mp.feature.bible.rendering.underlinePathEffect
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_highlight_all
import ua.fenvovan.mp.shared.generated.resources.bible_search_highlight_title
import ua.fenvovan.mp.shared.generated.resources.bible_search_highlight_word_colors
import ua.fenvovan.mp.shared.generated.resources.bible_search_highlight_word_underline_colors
import ua.fenvovan.mp.shared.generated.resources.bible_search_highlight_word_underline_styles
import ua.fenvovan.mp.shared.generated.resources.bible_search_link_underline_color_and_style

/**
 * Stateless over the search filter: each Boolean and index set comes from the caller, and each
 * edit is reported through the matching callback, so the caller must feed the new value back in
 * for the screen to change. onDismiss is passed to both the scaffold and the title header.
 */
@Composable
fun BibleSearchHighlightSettingsDialog(
    hostSize: IntSize,
    searchingAllWordHighlightColors: Boolean,
    searchingAllWordUnderlineColors: Boolean,
    searchingAllWordUnderlineTypes: Boolean,
    searchingUnderlineColorAndStyleTogether: Boolean,
    searchWordHighlightColorIndexes: Set<Int>,
    searchWordUnderlineColorIndexes: Set<Int>,
    searchWordUnderlineTypeIndexes: Set<Int>,
    onSearchingAllWordHighlightColorsChange: (Boolean) -> Unit,
    onSearchingAllWordUnderlineColorsChange: (Boolean) -> Unit,
    onSearchingAllWordUnderlineTypesChange: (Boolean) -> Unit,
    onSearchingUnderlineColorAndStyleTogetherChange: (Boolean) -> Unit,
    onSearchWordHighlightColorIndexesChange: (Set<Int>) -> Unit,
    onSearchWordUnderlineColorIndexesChange: (Set<Int>) -> Unit,
    onSearchWordUnderlineTypeIndexesChange: (Set<Int>) -> Unit,
    onDismiss: () -> Unit,
) {
    val appearanceStyle = LocalAppearanceStyle.current
    val nightMode = useAppearanceNightMode()
    // Holds the color list itself, capped to its first 99 entries, so a palette of 120 colors
    // yields 99 rows and a palette of 8 yields 8. Its size becomes the group's itemCount, and
    // preview lambdas index into it, which stays in range because rows only run from 0 to size
    // minus 1.
    val markerColorCount = appearanceStyle.bible.annotationCategoryColors.take(
        99,
    )
    val underlineColorCount = appearanceStyle.bible.underlineColors.take(
        99,
    )
    // Style rows run from 0 until this count, and each index is passed to underlinePathEffect to
    // draw its preview.
    val underlineTypeCount = getMarkupUnderlineTypeCount()
    // All three groups start expanded, and these flags are lost when the dialog leaves
    // composition; they never reach the caller.
    var wordColorsExpanded by remember { mutableStateOf(true) }
    var underlineColorsExpanded by remember { mutableStateOf(true) }
    var underlineStylesExpanded by remember { mutableStateOf(true) }
    // The switch that links underline color and style shows only when neither underline filter is
    // set to "all". For example, turning on all underline colors hides it, while
    // searchingUnderlineColorAndStyleTogether keeps whatever value the caller holds.
    val underlineColorAndStyleTogetherIfBordered = !searchingAllWordUnderlineColors &&
        !searchingAllWordUnderlineTypes

    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.bible_search_highlight_title),
                onDismiss = onDismiss,
            )
        },
    ) content@{
        // The column scrolls because three expanded groups of up to 99 rows each can be far taller
        // than the dialog.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        ) {
            if (underlineColorAndStyleTogetherIfBordered) {
                SettingSwitch(
                    checked = searchingUnderlineColorAndStyleTogether,
                    label = stringResource(Res.string.bible_search_link_underline_color_and_style),
                    onCheckedChange = onSearchingUnderlineColorAndStyleTogetherChange,
                )
            }
            // The three groups share one pattern and differ only in title, state pair, item count
            // and preview.
            HighlightFilterGroup(
                title = stringResource(Res.string.bible_search_highlight_word_colors),
                expanded = wordColorsExpanded,
                onExpandedChange = { wordColorsExpanded = it },
                searchingAll = searchingAllWordHighlightColors,
                onSearchingAllChange = onSearchingAllWordHighlightColorsChange,
                selectedIndexes = searchWordHighlightColorIndexes,
                onSelectedIndexesChange = onSearchWordHighlightColorIndexesChange,
                itemCount = markerColorCount.size,
                preview = { index ->
                    ColorBar(
                        color = markerColorCount[index],
                        useNightMode = nightMode,
                    )
                },
            )
            HighlightFilterGroup(
                title = stringResource(Res.string.bible_search_highlight_word_underline_colors),
                expanded = underlineColorsExpanded,
                onExpandedChange = { underlineColorsExpanded = it },
                searchingAll = searchingAllWordUnderlineColors,
                onSearchingAllChange = onSearchingAllWordUnderlineColorsChange,
                selectedIndexes = searchWordUnderlineColorIndexes,
                onSelectedIndexesChange = onSearchWordUnderlineColorIndexesChange,
                itemCount = underlineColorCount.size,
                preview = { index ->
                    ColorBar(
                        color = underlineColorCount[index],
                        useNightMode = nightMode,
                    )
                },
            )
            // Unlike the color groups, previews here draw a line in the typeIndex style instead of
            // a filled color.
            HighlightFilterGroup(
                title = stringResource(Res.string.bible_search_highlight_word_underline_styles),
                expanded = underlineStylesExpanded,
                onExpandedChange = { underlineStylesExpanded = it },
                searchingAll = searchingAllWordUnderlineTypes,
                onSearchingAllChange = onSearchingAllWordUnderlineTypesChange,
                selectedIndexes = searchWordUnderlineTypeIndexes,
                onSelectedIndexesChange = onSearchWordUnderlineTypeIndexesChange,
                itemCount = underlineTypeCount,
                preview = { index -> UnderlineStyleBar(typeIndex = index) },
            )
        }
    }
}

/**
 * Renders one collapsible filter group. expanded only controls whether rows are shown,
 * searchingAll hides the per-index controls entirely, and selectedIndexes is read but never
 * mutated, since every edit produces a new set for onSelectedIndexesChange.
 */
@Composable
private fun HighlightFilterGroup(
    title: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    searchingAll: Boolean,
    onSearchingAllChange: (Boolean) -> Unit,
    selectedIndexes: Set<Int>,
    onSelectedIndexesChange: (Set<Int>) -> Unit,
    itemCount: Int,
    preview: @Composable (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Tapping the header flips expanded; the trailing content puts the "all" checkbox and its
        // label inside the header row.
        CollapsibleGroupHeaderRow(
            title = title,
            expanded = expanded,
            onToggle = { onExpandedChange(!expanded) },
        ) {
            Checkbox(
                checked = searchingAll,
                onCheckedChange = onSearchingAllChange,
            )
            // The label is clickable as well, so tapping the text toggles "all" the same way the
            // checkbox does.
            Text(
                text = stringResource(Res.string.bible_search_highlight_all),
                modifier = Modifier
                    .padding(end = UiDimensions.spaceMd)
                    .clickable { onSearchingAllChange(!searchingAll) },
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The buttons do not depend on expanded, so they stay visible and usable while the group
        // is collapsed, as long as "all" is off and there is at least one item.
        if (!searchingAll && itemCount > 0) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Replaces the selection with every index, so itemCount 4 sends {0, 1, 2, 3} and
                // drops any stored index at or above 4.
                TextButton(
                    onClick = {
                        onSelectedIndexesChange((0 until itemCount).toSet())
                    },
                ) { selectAllLabel() }
                TextButton(
                    onClick = {
                        onSelectedIndexesChange(emptySet())
                    },
                ) { clearLabel() }
            }
        }
        // Rows need the group expanded, "all" off and a non-empty item list; with itemCount 0
        // nothing below the header is drawn.
        if (expanded && !searchingAll && itemCount > 0) {
            repeat(itemCount) { index ->
                val isChecked = selectedIndexes.contains(index)
                HighlightSettingRow(
                    index = index,
                    checked = isChecked,
                    onCheckedChange = {
                        onSelectedIndexesChange(
                            if (it) {
                                // Set plus returns a new set, so {1, 3} plus 2 sends {1, 2, 3},
                                // and adding an index already present sends an equal set.
                                selectedIndexes + index
                            } else {
                                // Removing 3 from {1, 3} sends {1}; removing an absent index sends
                                // an unchanged copy.
                                selectedIndexes - index
                            },
                        )
                    },
                    preview = { preview(index) },
                )
            }
        }
    }
}

/**
 * One selectable row: a checkbox, a 1-based number and a preview slot filling the rest of the
 * width.
 */
@Composable
private fun HighlightSettingRow(
    index: Int,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    preview: @Composable () -> Unit,
) {
    val colors = interfaceStyleColors()
    // The whole row is the toggle target, announced as a checkbox, and is kept at least the
    // minimum touch target tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            )
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null handler makes the checkbox display-only, so a tap reaches the row's toggleable
        // once instead of firing two handlers.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
        )
        Text(
            text = "#",
            modifier = Modifier.padding(start = UiDimensions.spaceSm),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Numbers are shown from 1, so index 0 reads "#1"; the fixed 24dp width keeps previews
        // aligned for one- and two-digit numbers.
        Text(
            text = (index + 1).toString(),
            modifier = Modifier
                .width(24.dp)
                .padding(end = UiDimensions.spaceSm),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The preview takes all width left after the number, and 28dp minus 4dp of padding above
        // and below leaves a 20dp bar.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(28.dp)
                .padding(vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            preview()
        }
    }
}

/**
 * Fills its parent with the color's day or night ARGB value, chosen by useNightMode and converted
 * to a Compose color.
 */
@Composable
private fun ColorBar(
    color: DayNightColor,
    useNightMode: Boolean,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(color.resolveArgb(useNightMode).toComposeColorFromArgb()),
    )
}

/**
 * Draws a sample of underline style typeIndex as one horizontal line in the foreground color
 * across the full width.
 */
@Composable
internal fun UnderlineStyleBar(typeIndex: Int) {
    val colors = interfaceStyleColors()
    val density = LocalDensity.current
    val appearanceStyle = LocalAppearanceStyle.current
    // The configured thickness is converted from dp to pixels and raised to at least 1px, so 0.2dp
    // at density 2 becomes 0.4px and is drawn as 1px.
    val lineThickness = with(density) { appearanceStyle.bible.underlineThickness.dp.toPx() }.coerceAtLeast(1f)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(),
    ) {
        // The line runs through the vertical middle from x 0 to the full width; the style comes
        // from the path effect, with density passed for scaling.
        val y = size.height / 2f
        drawLine(
            color = colors.foreground,
            start = Offset(
                x = 0f,
                y = y,
            ),
            end = Offset(
                x = size.width,
                y = y,
            ),
            strokeWidth = lineThickness,
            pathEffect = underlinePathEffect(
                typeIndex = typeIndex,
                density = density,
            ),
        )
    }
}

// Button labels of the selection row: select every item, or clear the selection.
@Composable
private fun selectAllLabel() {
    Text(stringResource(Res.string.button_book_select_all))
}

@Composable
private fun clearLabel() {
    Text(stringResource(Res.string.button_book_clear_all))
}
