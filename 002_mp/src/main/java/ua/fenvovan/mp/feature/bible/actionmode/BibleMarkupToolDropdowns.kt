/*
 * Renders the Bible action-mode pickers for highlight color, underline color and underline type.
 * The two color pickers hand everything to the shared day/night color-index dropdown, each reading
 * its palette from the current appearance style. The underline-type picker builds its own trigger
 * row and anchored popup list and keeps only an expanded flag. The trigger and every popup row
 * render through MarkupTypeMenuRow, which shows a 1-based number and a canvas sample of that
 * underline's dash pattern. The control panel placement picks the popup side for all three
 * pickers, and chosen indexes leave only through the callbacks.
 */
package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.flow.first

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.DayNightColorIndexDropdown
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexChromeTriggerPadding
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexChromeTriggerShape
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexDropdownIconSize
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexMenuRowHeight
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexMenuRowPadding
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexRowSpacing
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexSingleDigitLabelWidth
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexTwoDigitLabelWidth
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceAnchoredPopupMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.rendering.getMarkupUnderlineTypeCount
import ua.fenvovan.mp.feature.bible.rendering.underlinePathEffect
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_highlight_color
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_underline_color
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_underline_type

/**
 * Color picker whose choices come from the Bible style's annotation category colors, drawn with
 * the control-chrome trigger.
 */
@Composable
internal fun BibleHighlightColorDropdown(
    selectedColorIndex: Int,
    onColorIndexSelected: (Int) -> Unit,
    controlPanelPlacement: ControlPanelPlacement,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The anchor side comes from the panel placement, so a panel on top opens its list below and a
    // bottom panel opens it above.
    DayNightColorIndexDropdown(
        colors = LocalAppearanceStyle.current.bible.annotationCategoryColors,
        maxColorCount = 99,
        selectedColorIndex = selectedColorIndex,
        onColorIndexSelected = onColorIndexSelected,
        anchorPosition = controlPanelPlacement.dropdownAnchorPosition(),
        modifier = modifier,
        enabled = enabled,
        indexLabelColumnWidth = DayNightColorIndexTwoDigitLabelWidth,
        tooltip = stringResource(Res.string.bible_action_mode_action_highlight_color),
        useControlChrome = true,
    )
}

/**
 * Same wiring as the highlight picker, but the palette is the Bible style's underline colors.
 */
@Composable
internal fun BibleUnderlineColorDropdown(
    selectedColorIndex: Int,
    onColorIndexSelected: (Int) -> Unit,
    controlPanelPlacement: ControlPanelPlacement,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    DayNightColorIndexDropdown(
        colors = LocalAppearanceStyle.current.bible.underlineColors,
        maxColorCount = 99,
        selectedColorIndex = selectedColorIndex,
        onColorIndexSelected = onColorIndexSelected,
        anchorPosition = controlPanelPlacement.dropdownAnchorPosition(),
        modifier = modifier,
        enabled = enabled,
        indexLabelColumnWidth = DayNightColorIndexTwoDigitLabelWidth,
        tooltip = stringResource(Res.string.bible_action_mode_action_underline_color),
        useControlChrome = true,
    )
}

/**
 * Underline-type picker with a chrome trigger showing the current type and a scrollable popup
 * listing every type.
 */
@Composable
internal fun BibleUnderlineTypeDropdown(
    selectedTypeIndex: Int,
    onTypeIndexSelected: (Int) -> Unit,
    controlPanelPlacement: ControlPanelPlacement,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Local open state: the trigger sets it, and both dismissal and picking a row clear it.
    var expanded by remember { mutableStateOf(false) }
    // Needs at least one underline type: with a count of zero the clamp range below is 0..-1 and
    // coerceIn throws.
    val typeCount = getMarkupUnderlineTypeCount()
    // Out-of-range input is pulled to the nearest valid type, so with 4 types an index of 7 shows
    // type 3 (label "4") and -1 shows type 0.
    val clampedIndex = selectedTypeIndex.coerceIn(0, typeCount - 1)
    val styleColors = windowControlStyleColors()
    val dropdownStyleColors = interfaceStyleColors()
    val contentDescription = stringResource(Res.string.bible_action_mode_action_underline_type)
    val dropdownShape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius)
    val dropdownElevation = panelElevationDp()
    val dropdownListState = rememberLazyListState()
    val density = LocalDensity.current
    // Labels are typeIndex + 1, and the same label width is used for the trigger and the rows so
    // the columns line up.
    val indexLabelColumnWidth = DayNightColorIndexSingleDigitLabelWidth
    // Once the menu is laid out, scroll the selected type into its vertical middle.
    LaunchedEffect(expanded, clampedIndex) {
        // Keyed on both values, so the effect runs again when the menu opens or the selection
        // changes while open; when closed it does nothing.
        if (!expanded) return@LaunchedEffect
        // Before the popup is measured the viewport height is 0, and centering on that value would
        // be wrong, so this suspends until a real height appears.
        snapshotFlow { dropdownListState.layoutInfo.viewportSize.height }
            .first { viewportHeightPx -> viewportHeightPx > 0 }
        val itemHeightPx = with(density) { DayNightColorIndexMenuRowHeight.roundToPx() }
        // Example: a 300 px viewport with 40 px rows gives (300 - 40) / 2 = 130, and the negative
        // offset moves the item 130 px down from the top so it sits in the middle. A viewport
        // shorter than one row clamps to 0 and pins the item at the top.
        val centeredScrollOffset = ((dropdownListState.layoutInfo.viewportSize.height - itemHeightPx) / 2).coerceAtLeast(0)
        dropdownListState.scrollToItem(
            index = clampedIndex,
            scrollOffset = -centeredScrollOffset,
        )
    }

    Box(
        modifier = modifier.wrapContentWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        WindowControlTooltipBox(
            text = contentDescription,
        ) {
            // The trigger fills the height it is given and fades to 25% opacity when disabled;
            // clicks are ignored both by the clickable's enabled flag and by the check inside the
            // handler.
            Row(
                modifier = Modifier
                    .wrapContentWidth()
                    .fillMaxHeight()
                    .alpha(if (enabled) 1f else 0.25f)
                    .clip(DayNightColorIndexChromeTriggerShape)
                    .background(styleColors.windowControlChromeBackground)
                    .nonFocusableClickable(
                        enabled = enabled,
                        onClick = {
                            if (enabled) {
                                expanded = true
                            }
                        },
                    )
                    .padding(DayNightColorIndexChromeTriggerPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The trigger row adds the dropdown icon and uses the primary action foreground to
                // suit the chrome background.
                MarkupTypeMenuRow(
                    typeIndex = clampedIndex,
                    indexLabelColumnWidth = indexLabelColumnWidth,
                    showDropdownIcon = true,
                    enabled = enabled,
                    styleColors = styleColors,
                    useControlChromeForeground = true,
                )
            }
        }
            // Visibility also needs enabled. If enabled turns false while the menu is open, the
            // menu hides but expanded stays true, so it shows again once enabled returns.
            InterfaceAnchoredPopupMenu(
                expanded = expanded && enabled,
                onDismissRequest = { expanded = false },
                anchorPosition = controlPanelPlacement.dropdownAnchorPosition(),
                modifier = Modifier.wrapContentWidth(),
                containerColor = dropdownStyleColors.panelBackground,
                shape = dropdownShape,
                elevation = dropdownElevation,
            ) {
                // Shares dropdownListState with the effect above, which is what lets that effect
                // scroll this list.
                LazyColumn(
                    state = dropdownListState,
                ) {
                    // Items are just 0 until typeCount, keyed by position, so each row's identity
                    // is its type index.
                    val typeIndexes = List(typeCount) { typeIndex -> typeIndex }
                    // A row click closes the menu first and then reports the type, so the popup is
                    // already dismissed when the caller handles the change.
                    itemsIndexed(
                        items = typeIndexes,
                        key = { index, _ -> index },
                    ) { _, typeIndex ->
                        MarkupTypeDropdownMenuRow(
                            typeIndex = typeIndex,
                            indexLabelColumnWidth = indexLabelColumnWidth,
                            selected = typeIndex == clampedIndex,
                            styleColors = dropdownStyleColors,
                            onClick = {
                                expanded = false
                                onTypeIndexSelected(typeIndex)
                            },
                        )
                    }
                }
            }
    }
}

/**
 * One popup entry: its minimum height is the row height that the centering math assumes, and it is
 * tinted with the selection background when it matches the current type.
 */
@Composable
internal fun MarkupTypeDropdownMenuRow(
    typeIndex: Int,
    indexLabelColumnWidth: Dp,
    selected: Boolean,
    styleColors: InterfaceStyleColors,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .wrapContentWidth()
            .heightIn(min = DayNightColorIndexMenuRowHeight)
            .background(if (selected) styleColors.selectionBackground else Color.Transparent)
            .nonFocusableClickable(onClick = onClick)
            .padding(DayNightColorIndexMenuRowPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MarkupTypeMenuRow(
            typeIndex = typeIndex,
            indexLabelColumnWidth = indexLabelColumnWidth,
            showDropdownIcon = false,
            enabled = true,
            styleColors = styleColors,
        )
    }
}

/**
 * Shared content for the trigger and the popup rows: number label, dash preview and, when asked, a
 * dropdown icon.
 */
@Composable
private fun MarkupTypeMenuRow(
    typeIndex: Int,
    indexLabelColumnWidth: Dp,
    showDropdownIcon: Boolean,
    enabled: Boolean,
    styleColors: InterfaceStyleColors,
    useControlChromeForeground: Boolean = false,
) {
    // Disabled wins over chrome, so a disabled trigger uses ancillary text color even when
    // useControlChromeForeground is true.
    val contentColor = when {
        !enabled -> styleColors.ancillaryText
        useControlChromeForeground -> styleColors.primaryActionForeground
        else -> styleColors.foreground
    }
    // Same priority as the content color, except the plain case uses the secondary action
    // foreground for the icon.
    val toggleTint = when {
        !enabled -> styleColors.ancillaryText
        useControlChromeForeground -> styleColors.primaryActionForeground
        else -> styleColors.secondaryActionForeground
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(DayNightColorIndexRowSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // End-aligned in a fixed-width column so numbers stay right-aligned across rows, with type
        // 0 labelled "1".
        Text(
            text = (typeIndex + 1).toString(),
            modifier = Modifier.width(indexLabelColumnWidth),
            color = contentColor,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelLarge,
        )
        // The preview takes the label's color, so it dims together with the number when disabled.
        UnderlineTypePreview(
            typeIndex = typeIndex,
            color = contentColor,
            modifier = Modifier
                .width(MarkupTypePreviewColumnWidth)
                .height(MarkupTypePreviewHeight),
        )
        // Only the trigger passes true here; popup rows never show the icon.
        if (showDropdownIcon) {
            Icon(
                imageVector = FenvoVanIcons.dropdown,
                contentDescription = null,
                modifier = Modifier.size(DayNightColorIndexDropdownIconSize),
                tint = toggleTint,
            )
        }
    }
}

/**
 * Draws a 2 dp horizontal line across the full width at half height, styled by the underline path
 * effect for the given type.
 */
@Composable
private fun UnderlineTypePreview(
    typeIndex: Int,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    Canvas(modifier = modifier) {
        // Stroke width is converted with the composition's density, and the same density goes to
        // the path effect so the dash sizes match the stroke.
        val strokeWidth = with(density) { 2.dp.toPx() }
        val y = size.height / 2f
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = strokeWidth,
            pathEffect = underlinePathEffect(typeIndex, density),
        )
    }
}

/**
 * Fixed preview box sizes keep every row's dash sample the same length, so patterns can be
 * compared side by side.
 */
val MarkupTypePreviewColumnWidth = 22.dp
val MarkupTypePreviewHeight = 14.dp

/**
 * The when covers both placements with no else branch, so the compiler flags any new placement
 * value that lacks a mapping.
 */
fun ControlPanelPlacement.dropdownAnchorPosition(): InterfaceDropdownAnchorPosition =
    when (this) {
        ControlPanelPlacement.TOP -> InterfaceDropdownAnchorPosition.BELOW
        ControlPanelPlacement.BOTTOM -> InterfaceDropdownAnchorPosition.ABOVE
    }
