/*
 * Draws a tappable grid cell: a rounded box with a bold one-line short name, an optional
 * second-line long name, and an optional count pinned to the bottom-right corner. The selected and
 * showButtonChrome flags set the fill, border width, border color and text colors before anything
 * is drawn. The three public style helpers supply default text styles, and each of them uses the
 * same trimmed, centered line-height style. A private multi-content layout measures a names slot
 * and an optional count slot, then uses the two public height and position helpers to size and
 * place them.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/**
 * Default horizontal padding, public, while the vertical default further down is private.
 */
val SelectionGridButtonHorizontalPadding = UiDimensions.spaceDense

/**
 * Picks colors, styles, fill and border from the flags, then draws a clipped, clickable Box
 * holding a centered name Column and, when asked, a count overlaid in its corner.
 */
@Composable
fun SelectionGridButton(
    shortName: AnnotatedString,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showLongName: Boolean = false,
    longName: AnnotatedString? = null,
    showChildCount: Boolean = false,
    childCount: Int? = null,
    selected: Boolean = false,
    background: Color = interfaceStyleColors().panelBackground,
    shortNameColor: Color = interfaceStyleColors().foreground,
    minHeight: Dp = UiDimensions.minimumTouchTargetSize,
    horizontalPadding: Dp = SelectionGridButtonHorizontalPadding,
    verticalPadding: Dp = SelectionGridButtonVerticalPadding,
    shortNameStyle: TextStyle? = null,
    longNameStyle: TextStyle? = null,
    childCountStyle: TextStyle? = null,
    // When false, an unselected button draws neither background nor border.
    showButtonChrome: Boolean = true,
    // Border width used while selected, overriding the default selected width.
    selectedBorderWidth: Dp? = null,
    // Optional long-press action.
    onLongClick: (() -> Unit)? = null,
) {
    val styleColors = interfaceStyleColors()
    val shape = RoundedCornerShape(UiDimensions.cornerRadiusSm)
    // While selected, the selection foreground replaces any shortNameColor the caller passed.
    val contentColor = if (selected) styleColors.selectionForeground else shortNameColor
    val ancillaryColor = if (selected) styleColors.selectionForeground else styleColors.ancillaryText
    // A caller style replaces the whole default style, so it does not inherit the default's bold
    // weight or line-height trim.
    val resolvedShortNameStyle = shortNameStyle ?: selectionGridButtonShortNameStyle()
    val resolvedLongNameStyle = longNameStyle ?: selectionGridButtonLongNameStyle()
    val resolvedChildCountStyle = childCountStyle ?: selectionGridButtonChildCountStyle()
    // Selection takes precedence over showButtonChrome, so a selected button without chrome still
    // gets the selection fill.
    val fillColor = when {
        selected -> styleColors.selectionBackground
        showButtonChrome -> background
        else -> Color.Transparent
    }
    // An explicit selected width takes precedence; otherwise buttons without chrome get no border,
    // and chrome buttons use the selected or the window-frame border width.
    val borderWidth = when {
        // For example, a selected button with showButtonChrome false and no selectedBorderWidth
        // reaches the 0.dp branch, so it has a fill but no border.
        selected && selectedBorderWidth != null -> selectedBorderWidth
        !showButtonChrome -> 0.dp
        selected -> UiDimensions.selectedItemBorderWidth
        else -> UiDimensions.windowFrameBorderWidth
    }
    // This color matters only when borderWidth is above zero.
    val borderColor = if (selected) styleColors.selectionForeground else styleColors.separator

    // clip comes before background and the click modifier, so the fill and the press indication
    // stay inside the rounded shape. A zero or negative width adds no border modifier.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = minHeight)
            .clip(shape)
            .background(fillColor)
            .let { base ->
                if (borderWidth > 0.dp) base.border(borderWidth, borderColor, shape)
                else base
            }
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
    ) {
        // fillMaxWidth lets each centered Text line up on the button's center line, even when the
        // short name is shorter than the button.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        ) {
            // The short name stays on a single line; overflow is ellipsized.
            Text(
                text = shortName,
                modifier = Modifier.fillMaxWidth(),
                color = contentColor,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = resolvedShortNameStyle,
            )
            // The long-name row takes space only when showLongName is true, whatever longName
            // holds.
            if (showLongName) {
                // A missing long name still takes a row by drawing a single space, so the button
                // stays the same height with or without one.
                val name = longName ?: AnnotatedString(" ")
                Text(
                    text = name,
                    modifier = Modifier.fillMaxWidth(),
                    color = ancillaryColor,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    style = resolvedLongNameStyle,
                )
            }
        }
        // The count is drawn as an overlay in the Box, so it takes no space from the Column and
        // can overlap the name rows on a short button. Its end and bottom insets add spaceXs on
        // top of the content padding.
        if (showChildCount) {
            // A null count shows BlankRowText, so the overlay keeps its size.
            Text(
                text = childCount?.toString() ?: BlankRowText,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = horizontalPadding + UiDimensions.spaceXs,
                        bottom = verticalPadding + UiDimensions.spaceXs,
                    ),
                color = ancillaryColor,
                textAlign = TextAlign.End,
                maxLines = 1,
                softWrap = false,
                style = resolvedChildCountStyle.copy(
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.None,
                    ),
                ),
            )
        }
    }
}

/**
 * Default short-name style: labelLarge in bold, with the shared line-height style.
 */
@Composable
fun selectionGridButtonShortNameStyle(): TextStyle = MaterialTheme.typography.labelLarge.copy(
    fontWeight = FontWeight.Bold,
    lineHeightStyle = SelectionGridButtonLineHeightStyle,
)

/**
 * Default long-name style: labelSmall at its normal weight.
 */
@Composable
fun selectionGridButtonLongNameStyle(): TextStyle = MaterialTheme.typography.labelSmall.copy(
    lineHeightStyle = SelectionGridButtonLineHeightStyle,
)

/**
 * Default count style. SelectionGridButton later replaces its trim with None.
 */
@Composable
fun selectionGridButtonChildCountStyle(): TextStyle =
    MaterialTheme.typography.labelSmall.copy(
        fontWeight = FontWeight.Bold,
        lineHeightStyle = SelectionGridButtonLineHeightStyle,
    )

private val SelectionGridButtonVerticalPadding = UiDimensions.spaceSm
/**
 * A single space, drawn in place of a missing count.
 */
private const val BlankRowText = " "

// Total content height: the name rows plus the child-count row, constrained to the given constraints.
fun selectionGridButtonContentHeight(
    constraints: Constraints,
    nameRowsHeight: Int,
    childCountHeight: Int,
): Int = constraints.constrainHeight(nameRowsHeight + childCountHeight)

// Centers the name rows within the height left after the child-count row; never negative.
fun selectionGridButtonNameRowsTop(
    contentHeight: Int,
    nameRowsHeight: Int,
    childCountHeight: Int,
): Int = ((contentHeight - childCountHeight - nameRowsHeight) / 2).coerceAtLeast(0)

/**
 * Lays out two slots: the name rows are centered horizontally and vertically in the space above
 * the count, and the count goes to the bottom-right corner.
 */
@Composable
private fun SelectionGridButtonLayout(
    modifier: Modifier,
    names: @Composable () -> Unit,
    childCount: (@Composable () -> Unit)?,
) {
    // remember has no keys and the policy reads only its measure arguments, so one policy lasts
    // for the whole composition.
    val measurePolicy = remember {
        MultiContentMeasurePolicy { measurables, constraints ->
            val nameMeasurables = measurables[0]
            // When no count is given, this slot is the empty lambda, so the list is empty.
            val childCountMeasurables = measurables[1]
            // Children are measured without minimum sizes and with unbounded height.
            val contentConstraints = constraints.copy(minWidth = 0, minHeight = 0, maxHeight = Constraints.Infinity)
            // The count is measured first. An empty slot gives a null placeable and zero height.
            val childCountPlaceable = childCountMeasurables.firstOrNull()?.measure(contentConstraints)
            // first() throws if the names slot emits no layout.
            val nameRowsPlaceable = nameMeasurables.first().measure(contentConstraints)
            val childCountHeight = childCountPlaceable?.height ?: 0
            // The width is the wider of the two children, clamped to the incoming constraints.
            val width = constraints.constrainWidth(
                maxOf(nameRowsPlaceable.width, childCountPlaceable?.width ?: 0),
            )
            // For example, names 40 px and count 12 px give 52, or 45 if maxHeight is 45.
            val height = selectionGridButtonContentHeight(
                constraints,
                nameRowsPlaceable.height,
                childCountHeight,
            )
            layout(width, height) {
                // With height 60, names 40 and count 12, the name rows start at (60-12-40)/2 = 4.
                // When constraints clip the height, the negative result becomes 0.
                nameRowsPlaceable.place(
                    x = (width - nameRowsPlaceable.width) / 2,
                    y = selectionGridButtonNameRowsTop(
                        contentHeight = height,
                        nameRowsHeight = nameRowsPlaceable.height,
                        childCountHeight = childCountHeight,
                    ),
                )
                // Aligns the count's right and bottom edges with the layout's right and bottom
                // edges.
                childCountPlaceable?.place(
                    x = width - childCountPlaceable.width,
                    y = height - childCountPlaceable.height,
                )
            }
        }
    }
    // An empty slot stands in for a missing child count.
    Layout(
        contents = listOf(names, childCount ?: {}),
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

/**
 * Shared by all three default styles. Center alignment places the space from line height evenly
 * around each line.
 */
private val SelectionGridButtonLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    // Trims the extra line-height space above the first and below the last line.
    trim = LineHeightStyle.Trim.Both,
)
