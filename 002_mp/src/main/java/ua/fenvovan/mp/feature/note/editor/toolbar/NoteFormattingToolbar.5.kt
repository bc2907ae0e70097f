package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.item_close

// Two popup buttons: a clear button drawn as a close icon,
// and a labelled field button with a trailing expand icon.
@Composable
private fun FormatPopupClearButton(onClick: () -> Unit) {
    val colors = interfaceStyleColors()
    // Clipping comes before the click modifier so the press indication stays inside the rounded
    // square.
    Box(
        modifier = Modifier
            .size(windowControlButtonWidthDp())
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is the only content, so its description is the button's accessible name.
        Icon(
            imageVector = FenvoVanIcons.close,
            contentDescription = stringResource(Res.string.item_close),
            modifier = Modifier.size(UiDimensions.smallIconSize),
            tint = colors.ancillaryText,
        )
    }
}

@Composable
private fun FormatPopupFieldButton(
    label: String,
    onClick: () -> Unit,
    fontFamily: FontFamily? = null,
) {
    val colors = interfaceStyleColors()
    // Clickable comes before padding, so the padded edges also respond to taps. The minimum height
    // equals the clear button's size so the two line up.
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = windowControlButtonWidthDp())
        .nonFocusableClickable(onClick = onClick)
        .padding(horizontal = UiDimensions.spaceSm)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        // Weight 1 pushes the icon to the trailing edge. A single line keeps the row height fixed
        // when labels are long. A null font family keeps the default font.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.secondaryActionForeground,
            fontFamily = fontFamily,
            maxLines = 1,
        )
        // Decorative only; the label already names the button.
        Icon(
            imageVector = FenvoVanIcons.expandMore,
            contentDescription = null,
            modifier = Modifier.size(UiDimensions.smallIconSize),
            tint = colors.secondaryActionForeground,
        )
    }
}
