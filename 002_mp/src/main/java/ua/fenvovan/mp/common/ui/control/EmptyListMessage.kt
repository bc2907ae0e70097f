package ua.fenvovan.mp.common.ui.control

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/**
 * Muted italic caption used for "no data" rows inside lists. The style is also exposed via
 * [emptyListMessageTextStyle] so callers that need a custom [Text] can share it.
 *
 * [modifier] is forwarded so callers can add per-call-site decorations like `Modifier.clickable`.
 */
@Composable
fun EmptyListMessage(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    // The caption reads its style from the shared function, so custom Text callers using
    // emptyListMessageTextStyle stay in step with it.
    val style = emptyListMessageTextStyle()
    // The colour is passed apart from the style, so callers reusing only emptyListMessageTextStyle
    // get italic bodySmall without the ancillary colour.
    Text(text, modifier = modifier, color = interfaceStyleColors().ancillaryText, textAlign = textAlign, style = style)
}

/** Shared style for [EmptyListMessage]-style captions. Exposed so callers that cannot use the
 *  convenience entry point stay in sync with it. */
@Composable
fun emptyListMessageTextStyle(): TextStyle = MaterialTheme.typography.bodySmall.copy(
    fontStyle = FontStyle.Italic,
)
