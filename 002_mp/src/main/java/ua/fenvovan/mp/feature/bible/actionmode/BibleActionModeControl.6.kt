package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.StepperSquareIconButton
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.control.tipAwareLongClick
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_rate_down
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_rate_up

/** Playback position label; shows a dash when [text] is blank. */
@Composable
private fun TtsCurrentPositionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    // A whitespace-only text also gets the dash. The dash is used as the tooltip description as
    // well, so it is never read out as an empty label.
    val labelText = text.ifBlank { "—" }
    WindowControlTooltipBox(
        contentDescription = labelText,
    ) {
        Box(
            modifier =
                modifier
                    .height(windowControlsHeightDp()),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = labelText,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = UiDimensions.spaceXs),
            )
        }
    }
}

/**
 * Round header icon button with an optional filled circle background and an optional long press.
 * The long-press text serves as both the tooltip and the accessibility label.
 */
@Composable
private fun ActionModeHeaderIconButton(
    imageVector: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color,
    background: Color = Color.Transparent,
    onLongClick: (() -> Unit)? = null,
    longPressText: String? = null,
    onBoundsInWindowChanged: ((Rect) -> Unit)? = null,
) {
    // Long press goes through the tip-aware wrapper.
    val touchLongClick = tipAwareLongClick(onLongClick)
    WindowControlTooltipBox(
        contentDescription = contentDescription,
        text = longPressText,
    ) {
        // Modifier order matters here. The circular background comes before the size, so it fills
        // the whole button box. Bounds are measured on that same box, and the click handling sits
        // outside both.
        Box(
            modifier =
                Modifier
                    .then(
                        background
                            .takeIf { it != Color.Transparent }
                            ?.let { Modifier.background(color = it, shape = CircleShape) }
                            ?: Modifier,
                    ).height(windowControlsHeightDp())
                    .width(windowControlButtonWidthDp())
                    .then(
                        if (onBoundsInWindowChanged != null) {
                            // Fires on every layout placement, reporting the button's bounds in
                            // window coordinates.
                            Modifier.onGloballyPositioned { onBoundsInWindowChanged(it.boundsInWindow()) }
                        } else {
                            Modifier
                        },
                    ).combinedClickable(
                        onClick = onClick,
                        onLongClick = touchLongClick,
                        onLongClickLabel = longPressText,
                        role = Role.Button,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                tint = tint,
            )
        }
    }
}

/**
 * Rate stepper that moves the speech rate by 0.05 per press. It only reports the delta through
 * onRateDelta and leaves clamping of the stored value to the caller.
 */
@Composable
private fun TtsRateStepper(
    rate: Float,
    onRateDelta: (Float) -> Unit,
) {
    // Keep the displayed rate and the button states within the supported range.
    val safeRate = rate.coerceIn(0.05f, 4.0f)
    val colorScheme = windowControlStyleColors()
    val decreaseDesc = stringResource(Res.string.bible_action_mode_action_rate_down)
    val increaseDesc = stringResource(Res.string.bible_action_mode_action_rate_up)

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        // Keyed on onRateDelta, so the click lambda keeps the same identity across recompositions
        // until the callback changes. Enablement uses the clamped rate, so a rate of 0.05 or below
        // (for example 0.02, shown as 0.05) disables decrease.
        val onDecrease = remember(onRateDelta) { { onRateDelta(-0.05f) } }
        StepperSquareIconButton(
            onClick = onDecrease,
            icon = FenvoVanIcons.Remove,
            contentDescription = decreaseDesc,
            enabled = safeRate > 0.05f,
            tint = colorScheme.primaryActionForeground,
            height = windowControlsHeightDp(),
            width = windowControlButtonWidthDp(),
        )
        Text(
            text = formatTtsRate(safeRate),
            style = MaterialTheme.typography.labelMedium,
            color = colorScheme.primaryActionForeground,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(min = TtsRateValueMinWidth),
        )
        val onIncrease = remember(onRateDelta) { { onRateDelta(0.05f) } }
        // Increase is disabled once the clamped rate reaches 4.0, so any rate above 4.0 is shown
        // and treated as 4.0.
        StepperSquareIconButton(
            onClick = onIncrease,
            icon = FenvoVanIcons.Add,
            contentDescription = increaseDesc,
            enabled = safeRate < 4.0f,
            tint = colorScheme.primaryActionForeground,
            height = windowControlsHeightDp(),
            width = windowControlButtonWidthDp(),
        )
    }
}

/**
 * Zero means no minimum, so the value label is only as wide as its formatted text.
 */
private val TtsRateValueMinWidth = 0.dp
