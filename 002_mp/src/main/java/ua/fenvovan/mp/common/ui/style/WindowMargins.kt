package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Reading LocalAppearanceStyle makes every caller recompose when the appearance style changes.
 */
@Composable
fun windowMarginDp(): Dp = LocalAppearanceStyle.current.interfaceAppearance.windowMarginDp.dp

/**
 * Float division keeps odd margins exact: 16 gives 8 dp and 15 gives 7.5 dp.
 */
@Composable
internal fun windowUnderTitleMarginDp(): Dp =
    (LocalAppearanceStyle.current.interfaceAppearance.windowMarginDp / 2f).dp

@Composable
fun dialogHorizontalPadding(): Dp = windowMarginDp()

@Composable
fun dialogContentPadding(): PaddingValues = PaddingValues(
    start = windowMarginDp(),
    top = windowUnderTitleMarginDp(),
    end = windowMarginDp(),
    bottom = windowMarginDp(),
)

/**
 * Start and end stay at 0 dp, so full-width rows reach the dialog edges.
 */
@Composable
fun dialogListBodyPadding(): PaddingValues = PaddingValues(
    top = windowUnderTitleMarginDp(),
    bottom = windowMarginDp(),
)

/**
 * Horizontal list cells use [windowMarginDp]; [vertical] defaults to [UiDimensions.spaceMd].
 * Pass [UiDimensions.spaceSm] (or another token) when a preset needs denser rows.
 */
@Composable
fun dialogListItemPadding(vertical: Dp = UiDimensions.spaceMd): PaddingValues = PaddingValues(
    horizontal = windowMarginDp(),
    vertical = vertical,
)

/**
 * The edge inset is a fixed UiDimensions value; only top and bottom can be overridden.
 */
@Composable
fun dialogHeaderChromePadding(
    top: Dp = UiDimensions.dialogSectionSpacing,
    bottom: Dp = UiDimensions.dialogSectionSpacing,
): PaddingValues = PaddingValues(
    start = UiDimensions.dialogHeaderEdgeInset,
    top = top,
    end = UiDimensions.dialogHeaderEdgeInset,
    bottom = bottom,
)

/**
 * Title header row padding; same inset as [dialogHeaderChromePadding].
 */
@Composable
fun dialogTitleHeaderPadding(
    top: Dp = UiDimensions.dialogSectionSpacing,
    bottom: Dp = UiDimensions.dialogSectionSpacing,
): PaddingValues = dialogHeaderChromePadding(top = top, bottom = bottom)

/**
 * Back-button header row padding; same inset as [dialogHeaderChromePadding].
 */
@Composable
fun dialogBackHeaderPadding(
    top: Dp = UiDimensions.dialogSectionSpacing,
    bottom: Dp = UiDimensions.dialogSectionSpacing,
): PaddingValues = dialogHeaderChromePadding(top = top, bottom = bottom)

/** Title at the top of a dialog; half the window margin below it. */
@Composable
fun dialogTitlePadding(): PaddingValues = PaddingValues(
    top = UiDimensions.spaceXl,
    bottom = windowUnderTitleMarginDp(),
)

fun Modifier.dialogHeaderTitlePadding(hasLeadingControl: Boolean = false): Modifier = padding(
    start = if (hasLeadingControl) 0.dp else UiDimensions.dialogHeaderTitleHorizontalInset,
    end = UiDimensions.dialogHeaderTitleHorizontalInset,
)

/** Tab row edge shape — [windowMarginDp] horizontally, [UiDimensions.spaceSm] vertically. */
@Composable
fun dialogTabRowPadding(): PaddingValues = PaddingValues(
    horizontal = windowMarginDp(),
    vertical = UiDimensions.spaceSm,
)

@Composable
fun dialogFormRowPadding(): PaddingValues = PaddingValues(
    horizontal = windowMarginDp(),
    vertical = UiDimensions.spaceMd,
)

/** Dialog toolbar + row edge shape — same horizontal inset as [dialogFormRowPadding], [UiDimensions.spaceSm] vertically. */
@Composable
fun dialogToolbarPadding(): PaddingValues = PaddingValues(
    horizontal = windowMarginDp(),
    vertical = UiDimensions.spaceSm,
)

/** Table row edge shape. */
@Composable
fun dataTableRowPadding(): PaddingValues = PaddingValues(
    horizontal = windowMarginDp(),
    vertical = UiDimensions.spaceMd,
)

/** Content inset by [windowMarginDp] on all sides. */
@Composable
fun windowContentPadding(): PaddingValues {
    // Reads the margin once and reuses it for all four sides.
    val margin = windowMarginDp()
    return PaddingValues(margin, margin, margin, margin)
}
