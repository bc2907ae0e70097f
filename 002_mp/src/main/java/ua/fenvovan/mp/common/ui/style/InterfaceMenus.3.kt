package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.graphics.ensureReadableOn

@Composable
fun InterfaceDropdownSubmenu(
    text: @Composable () -> Unit,
    submenuExpanded: Boolean,
    onExpandRequest: () -> Unit,
    onDismissSubmenu: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    chrome: InterfaceMenuChrome = InterfaceMenuChrome.INTERFACE_PANEL,
    trailingIcon: @Composable () -> Unit,
    submenuContent: @Composable ColumnScope.() -> Unit,
) {
    // The item and its submenu share this Box so the submenu positions itself against the item's
    // bounds.
    Box(
        modifier = modifier
    ) {
        // Clicking the item only requests expansion; it never collapses the submenu.
        InterfaceDropdownMenuItem(text, onExpandRequest, enabled = enabled, chrome = chrome, trailingIcon = trailingIcon)

        // The submenu anchors to the END of this Box, so it opens beside its parent item. Whether
        // it is shown depends only on submenuExpanded, which the caller owns and must clear in
        // onDismissSubmenu.
        InterfaceDropdownMenu(expanded = submenuExpanded, onDismissRequest = onDismissSubmenu, chrome = chrome, anchorPosition = InterfaceDropdownAnchorPosition.END, content = submenuContent)
    }
}

@Composable
fun InterfaceDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    chrome: InterfaceMenuChrome = InterfaceMenuChrome.INTERFACE_PANEL,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    contentPadding: PaddingValues = UiDimensions.comboBoxItemContentPadding,
    handleClick: Boolean = true,
    onLongClick: (() -> Unit)? = null,
) {
    val colors = chrome.styleColors()
    val textStyle = rememberInterfaceSearchTextStyle()
    // Height is derived from the search text style and padding, so items match the compact search
    // field.
    val itemHeight = rememberCompactSearchFieldHeight(textStyle, contentPadding)
    val contentColor = when {
        // Enabled text is adjusted to stay readable on the panel background.
        !enabled -> withDisabledAlpha(colors.ancillaryText)
        else -> colors.foreground.ensureReadableOn(colors.panelBackground)
    }
    CompositionLocalProvider(
        LocalTextStyle provides textStyle,
        LocalContentColor provides contentColor,
        // Lets the item be as compact as its computed height instead of the minimum touch target.
        LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
    ) {
        DropdownMenuItem(
            modifier = modifier
                .height(itemHeight)
                .fillMaxWidth(),
            text = text,
            onClick = onClick,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            enabled = enabled,
            contentPadding = contentPadding,
            handleClick = handleClick,
            onLongClick = onLongClick,
        )
    }
}
