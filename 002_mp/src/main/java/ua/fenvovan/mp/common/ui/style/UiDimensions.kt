/*
 * Central table of Compose spacing, size, padding and z-index values, with many entries defined
 * from the base spacing scale or from each other, so changing a base value such as spaceMd or
 * space2xl also moves every entry built on it.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

object UiDimensions {
    val spaceXs = 2.dp
    val spaceSm = 4.dp
    val spaceMd = 8.dp
    val spaceLg = 12.dp
    val spaceXl = 16.dp
    val space2xl = 24.dp
    val spaceDense = 6.dp

    val cornerRadiusSm = spaceSm
    val cornerRadiusMd = spaceMd

    val buttonMinWidth = ButtonDefaults.MinWidth
    val smallIconSize = 20.dp
    val collapsibleSectionIconSize = space2xl
    val fieldClearIconSize = 16.dp
    /**
     * Twice smallIconSize, so 20.dp yields a 40.dp square button, and resizing the icon rescales
     * the button with it.
     */
    val iconButtonSize = smallIconSize * 2
    val iconButtonCornerRadius = spaceDense
    /**
     * A bare Float multiplier can be const, unlike the dp and em values around it, which are not
     * compile-time constants.
     */
    const val windowStatusMessageSizeRatio = 0.83f
    /**
     * em is relative to the current font size, so the line height scales with the text: at 12 sp
     * this gives about 16.2 sp.
     */
    val windowStatusMessageLineHeight = 1.35.em

    /**
     * Dialogs reuse this through dialogCornerRadius, so windows and dialogs both round at
     * cornerRadiusMd, 8.dp.
     */
    val windowFrameCornerRadius = cornerRadiusMd
    val windowFrameBorderWidth = 1.dp
    val windowHeaderIconButtonCornerRadius = iconButtonCornerRadius
    val windowHeaderIconSize = 18.dp
    val windowResizeHandleStrokeWidth = 1.8.dp

    val standardDialogMinWidth = 280.dp
    val standardDialogMaxWidth = 560.dp
    val dialogTitleToBodySpacing = spaceXl

    val taskDialogMinWidth = 360.dp
    val taskDialogMaxWidth = 1120.dp
    val taskDialogViewportPadding = space2xl
    val taskDialogCompactWidthBreakpoint = 600.dp
    val taskDialogCompactHeightBreakpoint = 480.dp

    // Z-index layers for overlays
    val taskDialogOverlayZIndex = 15_000f
    /**
     * Higher values draw above lower ones, giving the order system area 30_000, startup recovery
     * 25_000, task dialog 15_000, splash 12_000, so a task dialog covers the splash overlay.
     */
    val splashOverlayZIndex = 12_000f
    val startupRecoveryOverlayZIndex = 25_000f
    val systemAreaOverlayZIndex = 30_000f

    val dialogCornerRadius = windowFrameCornerRadius
    val dialogElevation = spaceDense
    val dialogSectionSpacing = 10.dp
    val dialogHeaderEdgeInset = spaceMd
    val dialogHeaderTitleHorizontalInset = spaceXl
    val checkboxLabelSpacing = spaceMd
    val settingsBinaryControlSize = 20.dp
    /**
     * A 20.dp control plus 8.dp label spacing gives 28.dp, which lines up text below a control
     * with the control's label.
     */
    val settingsBinaryControlLabelInset = settingsBinaryControlSize + checkboxLabelSpacing
    val dialogBackIconSize = space2xl
    val dialogTextFieldMinWidth = 220.dp
    val entryFieldMinWidth = 120.dp
    /**
     * Twice the 1.dp frame border, so a selected item's 2.dp outline reads thicker than an
     * ordinary frame.
     */
    val selectedItemBorderWidth = windowFrameBorderWidth * 2
    val minimumTouchTargetSize = 48.dp
    val radioRowHeight = 36.dp
    val collapsibleGroupHeaderMinHeight = minimumTouchTargetSize
    val narrowerControlButtonWidth = 28.dp
    val comboBoxItemContentPadding = PaddingValues(horizontal = spaceXl, vertical = spaceSm)
    val compactOutlinedFieldContentPadding = PaddingValues(
        start = spaceXl,
        top = spaceXs,
        end = spaceMd,
        bottom = spaceMd,
    )
    val comboBoxFieldContentPadding = PaddingValues(
        start = spaceXl,
        top = spaceXs,
        end = spaceXl + 3.dp,
        bottom = spaceMd,
    )
    val compactOutlinedFieldBorderThickness = 1.dp
    val outlinedFieldFloatingLabelClearance = spaceLg
    val dropdownMenuItemCompactContentPadding = PaddingValues(horizontal = spaceLg, vertical = spaceSm)
    val dropdownMenuItemCompactMinHeight = 36.dp
    val comboBoxFilteredMenuMinWidth = 240.dp
    /**
     * Half the 48.dp touch target, which is 24.dp.
     */
    val supportingLabelMinWidth = minimumTouchTargetSize / 2
    val compactTextFieldHeight = 36.dp
    val searchFieldMaxWidth = 280.dp
    val searchToolbarSecondarySlotWidth = 56.dp
    val filterButtonMaxWidth = 188.dp
    val moduleSelectionLanguageComboWidth = 160.dp
    val moduleSelectionFilterRowSpacing = space2xl
    /**
     * Tied to dialogSectionSpacing, so column gaps follow dialog section gaps at 10.dp.
     */
    val dataTableColumnSpacing = dialogSectionSpacing
    val dataTableLeadingControlWidth = 36.dp
    val dataTableActionsWidth = 96.dp
    val dataTableRowMinHeight = 44.dp
    val moduleStatusIconSize = 16.dp
    val moduleLanguageColumnWidth = 96.dp

    val scrollBarTouchWidth = 14.dp
    val scrollBarThumbWidth = spaceDense
    val scrollBarThumbMinLength = space2xl
    /**
     * The 8.dp top and bottom insets keep the scrollbar track short of the container ends, and the
     * 2.dp end inset keeps it off the edge.
     */
    val scrollBarPadding = PaddingValues(top = spaceMd, end = spaceXs, bottom = spaceMd)
}
