/*
 * Shows a dropdown that picks an index into a list of day/night color pairs. The trigger shows the
 * selected entry's 1-based number and its two swatches, or a placeholder label if nothing is
 * selected. Tapping it sets local expanded state, which opens DayNightColorIndexDropdownMenu in an
 * anchored popup. The trigger and the menu each cap the list to maxColorCount (at least one
 * entry), parse every day and night string to ARGB, and clamp the selected index the same way, so
 * they agree on the highlighted row. DayNightColorIndexMenuRow draws the index-plus-swatches
 * layout used by both.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceAnchoredPopupMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.style.DayNightColor

val DayNightColorIndexSingleDigitLabelWidth: Dp = 14.dp

val DayNightColorIndexTwoDigitLabelWidth: Dp = 20.dp

/**
 * Applied inside each menu row after its background and click handler, so the selection highlight
 * and the tap area include this padding.
 */
val DayNightColorIndexMenuRowPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp)

val DayNightColorIndexRowSpacing: Dp = 6.dp

val DayNightColorIndexDropdownIconSize: Dp = 16.dp

/**
 * Minimum height of a menu row, and also the row height the centering scroll assumes; rows drawn
 * taller than this would end up slightly off center.
 */
val DayNightColorIndexMenuRowHeight: Dp = 36.dp

/**
 * Shape and padding used for the trigger only when useControlChrome is set; the plain trigger uses
 * the header icon button radius and no padding.
 */
val DayNightColorIndexChromeTriggerShape: RoundedCornerShape = RoundedCornerShape(UiDimensions.cornerRadiusSm)

val DayNightColorIndexChromeTriggerPadding: PaddingValues = PaddingValues(horizontal = 6.dp, vertical = 1.dp)

/**
 * Fits the two swatches exactly: 14dp + 4dp spacing + 14dp = 32dp, so the swatch column has the
 * same width in every row.
 */
private val DayNightColorIndexSwatchColumnWidth: Dp = 32.dp

private val DayNightColorIndexSwatchSpacing: Dp = 4.dp

private val DayNightColorIndexSwatchSize: Dp = 14.dp

/**
 * Trigger plus popup menu; selection is reported through onColorIndexSelected and not stored here,
 * so the caller must pass the new index back as selectedColorIndex.
 */
@Composable
fun DayNightColorIndexDropdown(
    colors: List<DayNightColor>,
    maxColorCount: Int,
    indexLabelColumnWidth: Dp,
    selectedColorIndex: Int?,
    onColorIndexSelected: (Int) -> Unit,
    anchorPosition: InterfaceDropdownAnchorPosition,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tooltip: String? = null,
    useControlChrome: Boolean = false,
    placeholderLabel: String = "—"
) {
    // Only the trigger click sets this to true, and only the menu's dismiss request resets it.
    var expanded by remember { mutableStateOf(false) }
    // A maxColorCount of zero or less still keeps one entry; for example, 5 colors with a max of 3
    // keep the first 3.
    val cappedColors = remember(colors, maxColorCount) { colors.take(maxColorCount.coerceAtLeast(minimumValue = 1)) }
    // With no colors, neither the trigger nor the menu is drawn.
    if (cappedColors.isEmpty()) {
        return
    }

    // Parsing runs again only when the capped list changes, not on every recomposition.
    val parsedColors = remember(cappedColors) {
        cappedColors.map { color ->
            ParsedDayNightColor(
                dayArgb = DayNightColor.parseColorArgb(color.day),
                nightArgb = DayNightColor.parseColorArgb(color.night)
            )
        }
    }
    // Out-of-range selections snap to the nearest end: 7 with 3 colors becomes 2, and -1 becomes
    // 0. Null stays null and shows the placeholder row.
    val clampedSelectedIndex = selectedColorIndex?.coerceIn(0, parsedColors.lastIndex)
    val styleColors = if (useControlChrome) windowControlStyleColors() else interfaceStyleColors()
    val triggerShape = if (useControlChrome) {
        DayNightColorIndexChromeTriggerShape
    } else {
        RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius)
    }
    val triggerPadding = if (useControlChrome) {
        DayNightColorIndexChromeTriggerPadding
    } else {
        PaddingValues(0.dp)
    }

    // The chrome variant stretches to the parent's height; the plain variant keeps at least a
    // touch-target height.
    val triggerBase = if (useControlChrome) {
        Modifier
            .wrapContentWidth()
            .fillMaxHeight()
    } else {
        Modifier
            .wrapContentWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
    }

    // A disabled trigger stays visible but is drawn at 25% opacity.
    val triggerModifier = triggerBase
        .alpha(if (enabled) 1f else 0.25f)
        .then(
            if (useControlChrome) {
                Modifier
                    .clip(triggerShape)
                    .background(styleColors.windowControlChromeBackground)
            } else {
                Modifier
            }
        )

    // Kept as a lambda so it can either be passed to the tooltip box as content or invoked
    // directly.
    val trigger = @Composable {
        Row(
            modifier = triggerModifier
                .nonFocusableClickable(
                    enabled = enabled,
                    onClick = { if (enabled) expanded = true }
                )
                .padding(triggerPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (clampedSelectedIndex != null) {
                val selectedColor = parsedColors[clampedSelectedIndex]
                DayNightColorIndexMenuRow(
                    index = clampedSelectedIndex,
                    indexLabelColumnWidth = indexLabelColumnWidth,
                    dayArgb = selectedColor.dayArgb,
                    nightArgb = selectedColor.nightArgb,
                    showDropdownIcon = true,
                    enabled = enabled,
                    styleColors = styleColors,
                    useControlChromeForeground = useControlChrome
                )
            } else {
                DayNightColorIndexPlaceholderRow(
                    label = placeholderLabel,
                    enabled = enabled,
                    styleColors = styleColors,
                    useControlChromeForeground = useControlChrome
                )
            }
        }
    }

    // The popup menu is composed inside the same Box as the trigger.
    Box(modifier = modifier) {
        if (tooltip != null) {
            WindowControlTooltipBox(
                text = tooltip,
                content = trigger
            )
        } else {
            trigger()
        }

        // Disabling the control while it is open hides the menu without clearing expanded, so the
        // menu shows again if the control is re-enabled. The raw list is passed because the menu
        // applies the same cap itself.
        DayNightColorIndexDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false },
            colors = colors,
            maxColorCount = maxColorCount,
            indexLabelColumnWidth = indexLabelColumnWidth,
            selectedColorIndex = clampedSelectedIndex,
            onColorIndexSelected = onColorIndexSelected,
            anchorPosition = anchorPosition
        )
    }
}

/**
 * Draws nothing unless expanded is true, so a caller can own the open state and use this menu
 * without the trigger.
 */
@Composable
fun DayNightColorIndexDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    colors: List<DayNightColor>,
    maxColorCount: Int,
    indexLabelColumnWidth: Dp,
    selectedColorIndex: Int?,
    onColorIndexSelected: (Int) -> Unit,
    anchorPosition: InterfaceDropdownAnchorPosition,
    modifier: Modifier = Modifier
) {
    // Same capping as the trigger, so the menu shows the same rows.
    val cappedColors = remember(colors, maxColorCount) { colors.take(maxColorCount.coerceAtLeast(minimumValue = 1)) }
    // Because this return comes before rememberLazyListState, the list state is dropped while the
    // menu is closed and created fresh each time it opens.
    if (!expanded || cappedColors.isEmpty()) {
        return
    }

    val parsedColors = remember(cappedColors) {
        cappedColors.map { color ->
            ParsedDayNightColor(
                dayArgb = DayNightColor.parseColorArgb(color.day),
                nightArgb = DayNightColor.parseColorArgb(color.night)
            )
        }
    }
    // Clamped again because a caller can pass any index directly to this function.
    val clampedSelectedIndex = selectedColorIndex?.coerceIn(0, parsedColors.lastIndex)
    val menuColors = interfaceStyleColors()
    val menuShape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius)
    val menuElevation = panelElevationDp()
    val listState = rememberLazyListState()
    val density = LocalDensity.current

    // Once the list has been measured, scroll so that the selected row is vertically centered.
    LaunchedEffect(expanded, clampedSelectedIndex) {
        if (clampedSelectedIndex != null) {
            // Before its first layout the viewport height is 0, and centering on that height would
            // give a wrong offset, so this waits for a measured height.
            snapshotFlow { listState.layoutInfo.viewportSize.height }
                .first(predicate = { height -> height > 0 })
            // Converts the assumed row height from dp to pixels with the current density.
            val itemHeightPx = with(density) { DayNightColorIndexMenuRowHeight.roundToPx() }
            // For a 300px viewport and a 72px row (36dp at density 2), this gives (300 - 72) / 2 =
            // 114. If the viewport is smaller than a row, the result is clamped to 0 and the row's
            // top aligns with the viewport's top.
            val centerOffset =
                ((listState.layoutInfo.viewportSize.height - itemHeightPx) / 2).coerceAtLeast(minimumValue = 0)
            // The negative offset moves the row down from the top edge by centerOffset. Rows near
            // the start cannot be centered because the list cannot scroll before its first item.
            listState.scrollToItem(index = clampedSelectedIndex, scrollOffset = -centerOffset)
        }
    }

    // Passed as a constant because the closed case already returned above.
    InterfaceAnchoredPopupMenu(
        expanded = true,
        onDismissRequest = onDismissRequest,
        anchorPosition = anchorPosition,
        modifier = modifier.wrapContentWidth(),
        containerColor = menuColors.panelBackground,
        shape = menuShape,
        elevation = menuElevation
    ) {
        LazyColumn(state = listState) {
            // Keys are positions, so each row keeps its identity as long as the list order stays
            // the same.
            itemsIndexed(parsedColors, key = { index, _ -> index }) { index, color ->
                DayNightColorIndexDropdownMenuRow(
                    index = index,
                    indexLabelColumnWidth = indexLabelColumnWidth,
                    dayArgb = color.dayArgb,
                    nightArgb = color.nightArgb,
                    selected = index == clampedSelectedIndex,
                    styleColors = menuColors,
                    onClick = {
                        onColorIndexSelected(index)
                        onDismissRequest()
                    }
                )
            }
        }
    }
}

/**
 * Color rules in priority order: disabled wins over everything, then the chrome foreground, then
 * the trigger's secondary color when the dropdown icon is shown. Only menu rows reach the plain
 * foreground.
 */
@Composable
fun DayNightColorIndexMenuRow(
    index: Int,
    indexLabelColumnWidth: Dp,
    dayArgb: Long,
    nightArgb: Long,
    showDropdownIcon: Boolean,
    enabled: Boolean,
    styleColors: InterfaceStyleColors,
    useControlChromeForeground: Boolean = false
) {
    val foreground = when {
        !enabled -> styleColors.ancillaryText
        useControlChromeForeground -> styleColors.primaryActionForeground
        showDropdownIcon -> styleColors.secondaryActionForeground
        else -> styleColors.foreground
    }
    val iconForeground = when {
        !enabled -> styleColors.ancillaryText
        useControlChromeForeground -> styleColors.primaryActionForeground
        else -> styleColors.secondaryActionForeground
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DayNightColorIndexRowSpacing)
    ) {
        // Indexes are shown 1-based, so index 0 reads "1". The end-aligned fixed width keeps the
        // swatches lined up for one- and two-digit numbers.
        Text(
            text = (index + 1).toString(),
            modifier = Modifier.width(indexLabelColumnWidth),
            color = foreground,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelLarge
        )
        Row(
            modifier = Modifier.width(DayNightColorIndexSwatchColumnWidth),
            horizontalArrangement = Arrangement.spacedBy(DayNightColorIndexSwatchSpacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The day swatch always comes before the night swatch.
            DayNightColorIndexSwatch(
                argb = dayArgb,
                separatorColor = styleColors.separator
            )
            DayNightColorIndexSwatch(
                argb = nightArgb,
                separatorColor = styleColors.separator
            )
        }
        if (showDropdownIcon) {
            Icon(
                imageVector = FenvoVanIcons.dropdown,
                contentDescription = null,
                modifier = Modifier.size(DayNightColorIndexDropdownIconSize),
                tint = iconForeground
            )
        }
    }
}

/**
 * Wraps a shared row with the menu's minimum height, selection highlight and click handling. It is
 * always enabled because only an enabled control can open the menu.
 */
@Composable
private fun DayNightColorIndexDropdownMenuRow(
    index: Int,
    indexLabelColumnWidth: Dp,
    dayArgb: Long,
    nightArgb: Long,
    selected: Boolean,
    styleColors: InterfaceStyleColors,
    onClick: () -> Unit
) {
    // The background is set before the padding, so the highlight fills the whole row rather than
    // just its content.
    Row(
        modifier = Modifier
            .wrapContentWidth()
            .heightIn(min = DayNightColorIndexMenuRowHeight)
            .background(if (selected) styleColors.selectionBackground else Color.Transparent)
            .nonFocusableClickable(onClick = onClick)
            .padding(DayNightColorIndexMenuRowPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DayNightColorIndexMenuRow(
            index = index,
            indexLabelColumnWidth = indexLabelColumnWidth,
            dayArgb = dayArgb,
            nightArgb = nightArgb,
            showDropdownIcon = false,
            enabled = true,
            styleColors = styleColors
        )
    }
}

/**
 * Shown in the trigger when nothing is selected. The label and the icon share one color, chosen by
 * the same disabled-then-chrome order as the icon in DayNightColorIndexMenuRow.
 */
@Composable
private fun DayNightColorIndexPlaceholderRow(
    label: String,
    enabled: Boolean,
    styleColors: InterfaceStyleColors,
    useControlChromeForeground: Boolean
) {
    val foreground = when {
        !enabled -> styleColors.ancillaryText
        useControlChromeForeground -> styleColors.primaryActionForeground
        else -> styleColors.secondaryActionForeground
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DayNightColorIndexRowSpacing)
    ) {
        Text(
            text = label,
            color = foreground,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
        Icon(
            imageVector = FenvoVanIcons.dropdown,
            contentDescription = null,
            modifier = Modifier.size(DayNightColorIndexDropdownIconSize),
            tint = foreground
        )
    }
}

/**
 * A 14dp rounded square filled with the parsed color. The border in the separator color keeps a
 * swatch visible even when its color matches the background.
 */
@Composable
private fun DayNightColorIndexSwatch(
    argb: Long,
    separatorColor: Color
) {
    Box(
        modifier = Modifier
            .size(DayNightColorIndexSwatchSize)
            .clip(RoundedCornerShape(2.dp))
            .background(toComposeColorFromArgb(argb))
            .border(1.dp, separatorColor, RoundedCornerShape(2.dp))
    )
}
