package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_from
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_to

/**
 * Gap between the "from" button and the "to" caption, so they don't read as one unit.
 */
private val AnnotationPositionToLabelStartSpacing = 4.dp

@Composable
private fun AnnotationPositionSelectionRow(
    fromLabel: String,
    toLabel: String,
    fromEnabled: Boolean,
    toEnabled: Boolean,
    textButtonColors: ButtonColors,
    onOpenFromPicker: () -> Unit,
    onOpenToPicker: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(Res.string.annotations_editor_from),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The minimum width keeps the button from shrinking to a short label.
        TextButton(
            onClick = onOpenFromPicker,
            modifier = Modifier.widthIn(min = 96.dp),
            enabled = fromEnabled,
            colors = textButtonColors,
            contentPadding = PaddingValues(UiDimensions.spaceSm, UiDimensions.spaceSm),
        ) {
            fromButtonLabel(fromLabel, colors)
        }
        Text(
            stringResource(Res.string.annotations_editor_to),
            modifier = Modifier.padding(start = AnnotationPositionToLabelStartSpacing),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(
            onClick = onOpenToPicker,
            modifier = Modifier.widthIn(min = 72.dp),
            enabled = toEnabled,
            colors = textButtonColors,
            contentPadding = PaddingValues(UiDimensions.spaceSm, UiDimensions.spaceSm),
        ) {
            toButtonLabel(toLabel, colors)
        }
    }
}

/**
 * These are RowScope extensions because TextButton's content lambda runs in a RowScope, which
 * Modifier.weight needs.
 */
@Composable
private fun RowScope.fromButtonLabel(
    fromLabel: String,
    colors: InterfaceStyleColors,
) {
    // Weight 1f gives the text the button's inner row width, so it stays start-aligned and one
    // line, ellipsized rather than wrapping.
    Text(
        fromLabel,
        modifier = Modifier.weight(1f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        color = colors.foreground,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun RowScope.toButtonLabel(
    toLabel: String,
    colors: InterfaceStyleColors,
) {
    // The weighted Box fills the button's inner row, and CenterEnd pushes the "to" text to the
    // button's right edge.
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
        Text(
            toLabel,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun AnnotationVersePreview(
    loading: Boolean,
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    // Scrolls vertically so a long preview stays reachable inside a bounded height.
    Box(
        modifier = modifier.verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopStart,
    ) {
        // While loading, only the spinner shows, even if text is already set.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        } else if (text.isNotBlank()) {
            Text(
                text = text,
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
