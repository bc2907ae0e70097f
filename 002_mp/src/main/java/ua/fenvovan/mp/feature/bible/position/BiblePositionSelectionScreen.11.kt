package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

// Single-line, end-aligned label whose font size and line height are scaled by the count label scale.
@Composable
private fun SelectionMaximumText(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Line height is scaled together with font size so spacing stays proportional; scaling only
    // the font would keep the base line height around the resized text.
    val baseStyle = MaterialTheme.typography.labelSmall
    val textScale = BiblePositionSelectionDimensions.countLabelTextScale
    // Minimum width with end alignment makes short and long values end at the same edge.
    Text(
        text = text,
        modifier = modifier.widthIn(min = UiDimensions.supportingLabelMinWidth),
        color = interfaceStyleColors().ancillaryText,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.End,
        maxLines = 1,
        style = baseStyle.copy(
            fontSize = baseStyle.fontSize * textScale,
            lineHeight = baseStyle.lineHeight * textScale,
        ),
    )
}
