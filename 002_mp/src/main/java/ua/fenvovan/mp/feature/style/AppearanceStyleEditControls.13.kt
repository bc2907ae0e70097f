package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

@Composable
private fun AppearanceStyleTypographyToggle(
    label: String,
    selected: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight = FontWeight.Normal,
    fontStyle: FontStyle = FontStyle.Normal,
    textDecoration: TextDecoration? = null,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    val previewController = LocalAppearanceStylePreviewController.current
    val colors = interfaceStyleColors()
    val shape = RoundedCornerShape(UiDimensions.cornerRadiusSm)
    Box(
        modifier = modifier
            .height(TypographyToggleHeight)
            .clip(shape)
            .background(if (selected) colors.selectionForeground.copy(alpha = 0.28f) else Color.Transparent)
            .toggleable(value = selected, role = Role.Checkbox) {
                onToggle()
                onPreviewFieldChanged(previewTarget, previewController)
            }
            .padding(horizontal = UiDimensions.spaceXs, vertical = 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is limited to one ellipsized line so it fits the fixed 22.dp height.
        Text(
            text = label,
            color = colors.foreground,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = fontWeight,
                fontStyle = fontStyle,
                textDecoration = textDecoration,
            ),
        )
    }
}

private val TypographyToggleHeight = 22.dp

/**
 * Does not validate, only trims, adds a missing '#' and lowercases. For example, " FF00aa "
 * becomes "#ff00aa", and empty input becomes "#".
 */
fun normalizeHexColor(input: String): String {
    val trimmed = input.trim()
    val withHash = if (trimmed.startsWith("#")) trimmed else "#$trimmed"
    return withHash.lowercase()
}

// Accepts 6 to 8 hex digits, with or without a leading '#'.
fun isValidHexColor(input: String): Boolean {
    val hex = input.trim().removePrefix("#")
    if (hex.length !in 6..8) return false
    // Only ASCII hex digits in either case pass, so the lowercased output of normalizeHexColor
    // still passes.
    return hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}
