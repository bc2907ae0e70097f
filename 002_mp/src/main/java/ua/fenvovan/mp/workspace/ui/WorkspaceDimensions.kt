package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions

object WorkspaceDimensions {
    val menuPullTabWidth = 18.dp
    val menuPullTabHeight = 52.dp
    val menuPullTabCornerRadius = 10.dp
    // Mark drawn on the pull tab; its height is half of the tab's height.
    val menuPullTabMarkWidth = 3.dp
    /**
     * Derived from the tab height, so a 52dp tab gets a 26dp mark.
     */
    val menuPullTabMarkHeight = menuPullTabHeight * 0.5f
    val menuPullTabMarkCornerRadius = UiDimensions.spaceXs

    val tileResizeHandleThickness = 14.dp
    // Thickness of the highlight line drawn on a tile separator.
    val tileSeparatorHighlightThickness = 6.dp
    /** Length of a mark on the tile resize grip. */
    val tileResizeGripMarkLength = 27.dp
    val tileResizeGripMarkThickness = 1.5.dp
    /** Gap between the marks of the tile resize grip. */
    val tileResizeGripMarkSpacing = 2.dp
    // Default inset between adjacent tiles.
    val tileWindowGap = 2.dp

    // Drawer constraints
    val drawerWidthFraction: Float = 0.78f
    /**
     * Caps the sheet width. With the 0.78 fraction, the cap is reached once the host is about
     * 385dp wide (300 / 0.78).
     */
    val drawerMaxWidth = 300.dp
    /**
     * Applied last in drawerSheetWidth, so on narrow hosts it overrides drawerMinUncoveredWidth.
     */
    val drawerMinWidth = 240.dp
    /** Width of the workspace that is kept visible beside the drawer. */
    val drawerMinUncoveredWidth = 72.dp
    val drawerContentPadding = PaddingValues(horizontal = UiDimensions.spaceXl)
    val drawerTitleRowPadding = PaddingValues(top = 28.dp, bottom = 14.dp)
    val drawerItemSpacing = 0.dp
    val drawerMenuItemOuterPadding = PaddingValues(horizontal = UiDimensions.spaceSm, vertical = 1.dp)
    val drawerMenuItemContentPadding = PaddingValues(
        horizontal = UiDimensions.spaceLg,
        vertical = UiDimensions.spaceDense
    )
    val drawerMenuItemSpacing = 14.dp
    /**
     * Header and menu icons share narrowerControlButtonWidth, so changing that value resizes both.
     */
    val drawerMenuIconSize = UiDimensions.narrowerControlButtonWidth
    val drawerMenuSecondaryIconSize = 22.dp
    val drawerHeaderIconSize = UiDimensions.narrowerControlButtonWidth
    val drawerMenuDragIconSize = 22.dp
    val drawerSectionHeaderPadding = PaddingValues(
        start = UiDimensions.spaceXl,
        top = 14.dp,
        bottom = UiDimensions.spaceSm
    )
    val drawerDividerTopSpacing = UiDimensions.spaceMd

    val emptyWorkspacePadding = UiDimensions.space2xl
    val emptyWorkspaceWindowSpacing = UiDimensions.spaceLg
}
