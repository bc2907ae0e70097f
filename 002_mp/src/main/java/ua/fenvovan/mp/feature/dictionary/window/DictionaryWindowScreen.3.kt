package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlButtonContentColor
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dictionary_preferred_module_toggle_cd
import ua.fenvovan.mp.shared.generated.resources.dictionary_primary_window_mark_cd
import ua.fenvovan.mp.shared.generated.resources.tip_toggle_preferred_module

private val DictionaryTopicButtonMinWidth = 0.dp
private val DictionaryTopicButtonPadding = PaddingValues(0.dp)
private val PrimaryDictionaryWindowMarkWidth = 0.dp

/**
 * Sits at the end edge of the enclosing Box. It needs a BoxScope receiver because it uses align.
 */
@Composable
private fun BoxScope.DictionaryPrimaryWindowMark() {
    val controlColors = windowControlStyleColors()
    val description = stringResource(Res.string.dictionary_primary_window_mark_cd)
    Box(
        modifier = androidx.compose.ui.Modifier
            .align(Alignment.CenterEnd)
            .height(scaledByInterface(UiDimensions.windowHeaderIconSize))
            .width(PrimaryDictionaryWindowMarkWidth)
            .background(controlColors.primaryActionForeground.copy(alpha = 0.40f))
            .semantics {
                contentDescription = description
            },
    )
}

@Composable
private fun DictionaryWindowTopicButton(
    topic: String,
    maxWidth: Dp,
) {
    val controlColors = windowControlStyleColors()
    // Shows the label from dictionaryTopicLabelWithoutMorphology, not the raw topic string.
    val displayTopic = dictionaryTopicLabelWithoutMorphology(topic)
    // Caps the minimum at maxWidth so the range given to widthIn never has min above max, even
    // when little header space is left.
    val topicMinWidth = minOf(DictionaryTopicButtonMinWidth, maxWidth)

    Box(
        modifier = androidx.compose.ui.Modifier
            .fillMaxHeight()
            .widthIn(
                min = topicMinWidth,
                max = maxWidth,
            )
            .padding(DictionaryTopicButtonPadding),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Kept to one line with an ellipsis so a long topic is cut at maxWidth instead of wrapping
        // and growing the header.
        Text(
            text = displayTopic,
            color = controlColors.primaryActionForeground,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun DictionaryWindowPreferredToggle(
    enabled: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    val controlColors = windowControlStyleColors()
    val title = stringResource(Res.string.dictionary_preferred_module_toggle_cd)
    val tip = stringResource(Res.string.tip_toggle_preferred_module)
    // The tint depends on both highlighted and enabled, so the icon changes when either one
    // changes.
    val iconTint = windowControlButtonContentColor(controlColors, highlighted, enabled)

    WindowControlTooltipBox(tip = tip) {
        dictionaryPreferredToggleContent(enabled, onClick, highlighted, title, iconTint)
    }
}
