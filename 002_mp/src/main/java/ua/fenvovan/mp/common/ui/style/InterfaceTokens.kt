package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/** Shadow elevations of interface surfaces. */
object InterfaceElevation {
    val xs = UiDimensions.spaceXs
}

/** Paddings of interface surfaces, from the [UiDimensions] spacing scale. */
object InterfacePadding {
    val ml = UiDimensions.spaceLg
    val spacious = PaddingValues(UiDimensions.space2xl)
}

/** Text in the interface colors. */
object InterfaceText {
    /** Body text; [style] replaces the default bodyMedium. */
    @Composable
    fun Body(
        text: String,
        modifier: Modifier = Modifier,
        style: TextStyle? = null,
    ) {
        Text(
            text = text,
            modifier = modifier,
            color = interfaceStyleColors().foreground,
            style = style ?: MaterialTheme.typography.bodyMedium,
        )
    }
}
