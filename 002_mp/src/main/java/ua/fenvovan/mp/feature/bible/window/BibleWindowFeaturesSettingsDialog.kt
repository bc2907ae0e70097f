/*
 * Shows the Bible window control menu in a standard dialog. The dialog width comes from the width
 * the menu's text items need for the current module abbreviation, but it never exceeds the
 * standard dialog maximum.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions

/**
 * Passed to the menu extension as its maxHeight limit.
 */
private val FeaturesDialogMaxHeight = 560.dp

@Composable
internal fun BibleWindowFeaturesSettingsDialog(
    menu: BibleWindowControlMenuProps,
    onDismiss: () -> Unit,
) {
    val density = LocalDensity.current
    // Width fits the textual menu items, capped at the standard dialog max width.
    val idealTextualWidth =
        with(density) { rememberBibleWindowMenuTextualMinWidthPx(menu.moduleAbbreviation).toDp() }
    // A minWidth of zero lets the dialog shrink to the measured menu width instead of a larger
    // floor.
    StandardDialog(
        onDismissRequest = onDismiss,
        minWidth = 0.dp,
        maxWidth = UiDimensions.standardDialogMaxWidth,
    ) {
        // The surface chrome is turned off inside the dialog, and changes to the dropdown's
        // expanded state are ignored.
        BibleWindowMenuExtension(
            modifier =
                Modifier.width(minOf(idealTextualWidth, UiDimensions.standardDialogMaxWidth)),
            maxHeight = FeaturesDialogMaxHeight,
            menu = menu,
            applySurfaceChrome = false,
            onDismiss = onDismiss,
            onMenuDropdownExpandedChanged = {},
        )
    }
}
