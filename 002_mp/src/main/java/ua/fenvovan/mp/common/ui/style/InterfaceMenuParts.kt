package ua.fenvovan.mp.common.ui.style

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.MenuItemColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding

/** Material menu item colors in the interface style: foreground text and icons. */
@Composable
fun interfaceMenuItemColors(): MenuItemColors {
    val colors = interfaceStyleColors()
    return MenuDefaults.itemColors(
        textColor = colors.foreground,
        leadingIconColor = colors.foreground,
        trailingIconColor = colors.foreground,
        disabledTextColor = colors.ancillaryText.withDisabledAlpha(),
        disabledLeadingIconColor = colors.ancillaryText.withDisabledAlpha(),
        disabledTrailingIconColor = colors.ancillaryText.withDisabledAlpha(),
    )
}

/** Separator line between groups of items in an interface dropdown menu. */
@Composable
fun InterfaceDropdownMenuDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier = modifier.padding(vertical = UiDimensions.spaceXs),
        color = interfaceStyleColors().separator,
    )
}
