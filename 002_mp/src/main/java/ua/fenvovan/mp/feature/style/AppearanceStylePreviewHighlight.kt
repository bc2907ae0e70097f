/*
 * Connects setting labels to highlighted regions of a style preview.
 * rememberAppearanceStylePreviewController holds a set of blink targets and a generation counter,
 * and the result is supplied through LocalAppearanceStylePreviewController. A tapped
 * AppearanceStyleSettingLabel calls requestBlink with its target. Every
 * AppearanceStylePreviewHighlightBox reads the controller's blinkTargets and blinkGeneration, and
 * flashes a tint and a double outline when one of its own targets is among them.
 * AppearanceStylePreviewVerticalSpacingGap wraps a highlight box around a spacer, so that a
 * spacing value can be flashed even when it is zero.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/** Provides the preview controller that makes targets blink; null when no preview is active. */
val LocalAppearanceStylePreviewController: ProvidableCompositionLocal<AppearanceStylePreviewController?> =
    compositionLocalOf { null }

/**
 * Lower bound on the height of a spacing gap, so that small or zero gaps still have room to flash.
 * A 2-unit spacing gives a 6dp row, and a 10-unit spacing gives 10dp.
 */
private val PreviewSpacingGapMinHighlightHeight = 6.dp

@Composable
fun rememberAppearanceStylePreviewController(): AppearanceStylePreviewController {
    // Both states are remembered at this call site and passed to the controller, so they survive
    // recomposition. The generation starts at 0.
    val blinkTargets = remember { mutableStateOf<Set<AppearanceStylePreviewTarget>>(emptySet()) }
    val generation = remember { mutableIntStateOf(0) }
    return remember { AppearanceStylePreviewController(blinkTargets, generation) }
}

/**
 * Invisible vertical spacing that becomes visible when [target] blinks.
 */
@Composable
fun AppearanceStylePreviewVerticalSpacingGap(
    target: AppearanceStylePreviewTarget,
    spacingDp: Float,
    modifier: Modifier = Modifier,
) {
    val gapHeight = spacingDp.dp
    // The real gap height is kept separately, because the row may be taller than the spacing it
    // stands for.
    val highlightHeight = maxOf(gapHeight, PreviewSpacingGapMinHighlightHeight)
    AppearanceStylePreviewHighlightBox(
        targets = arrayOf(target),
        modifier = modifier
            .fillMaxWidth()
            .height(highlightHeight),
    ) {
        // With zero spacing the box stays empty, but it is still 6dp tall for the highlight.
        if (gapHeight > 0.dp) Spacer(Modifier.fillMaxSize())
    }
}

/**
 * Wraps [content] and draws a blinking tint and outline when any of [targets] is requested to blink.
 */
@Composable
fun AppearanceStylePreviewHighlightBox(
    vararg targets: AppearanceStylePreviewTarget,
    modifier: Modifier = Modifier,
    clipContent: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val controller = LocalAppearanceStylePreviewController.current
    // This set is rebuilt on every composition. Effect keys are compared by equality, so an equal
    // set does not restart the blink.
    val watched = targets.toSet()
    // The opacity of this box's highlight is remembered per box. While it is 0 nothing is drawn.
    val alpha = remember { Animatable(0f) }
    // Without a controller the values fall back to 0 and an empty set, and the effect below
    // returns at once.
    val generation = controller?.blinkGeneration ?: 0
    val blinkTargets = controller?.blinkTargets ?: emptySet()

    // A new generation restarts the effect even when the target set is unchanged, so the same
    // target can blink again.
    LaunchedEffect(controller, generation, blinkTargets, watched) {
        if (controller == null) return@LaunchedEffect
        // The box blinks if any requested target is one it watches.
        if (blinkTargets.any { active -> watched.any { it == active } }) {
            // Resets a blink that was already running, so the new one starts dark.
            alpha.snapTo(0f)
            // Three pulses, each 150ms up and 150ms down, about 900ms in all.
            repeat(3) {
                alpha.animateTo(1f, tween(150))
                alpha.animateTo(0f, tween(150))
            }
        } else {
            // A blink of this box cut off by a request for other targets must not stay drawn.
            alpha.snapTo(0f)
        }
    }

    // Reading the animated value during composition recomposes the box on each frame. The draw
    // lambda uses this copy.
    val value = alpha.value
    val cornerDp = 2.dp
    val shape = RoundedCornerShape(cornerDp)

    Box(
        modifier = modifier.then(if (clipContent) Modifier.clip(shape) else Modifier).drawWithContent {
            // The content is drawn first, so the tint and the outlines sit on top of it.
            drawContent()
            if (value > 0f) {
                val strokePx = 2.dp.toPx()
                val gapPx = 1.dp.toPx()
                val cornerPx = cornerDp.toPx()

                // Subtle yellow tint (drawn below the border).
                drawRect(color = Color(0xFFFFEB3B).copy(alpha = value * 0.35f))

                // High-contrast bordered path: black outline + white inner rim.
                drawRoundRect(
                    color = Color.Black.copy(alpha = value),
                    topLeft = Offset(strokePx / 2f, strokePx / 2f),
                    size = Size(size.width - strokePx, size.height - strokePx),
                    cornerRadius = CornerRadius(cornerPx),
                    style = Stroke(width = strokePx),
                )
                // The rim starts after the black stroke plus the gap, 3dp in. Its corner radius is
                // 2dp minus 1dp, clamped at 0.
                val innerOffset = strokePx + gapPx
                drawRoundRect(
                    color = Color.White.copy(alpha = value),
                    topLeft = Offset(innerOffset, innerOffset),
                    size = Size(
                        size.width - innerOffset * 2f,
                        size.height - innerOffset * 2f,
                    ),
                    cornerRadius = CornerRadius((cornerPx - gapPx).coerceAtLeast(0f)),
                    style = Stroke(width = strokePx),
                )
            }
        },
        content = content,
    )
}

/**
 * Setting label that blinks [previewTarget] when tapped.
 */
@Composable
fun AppearanceStyleSettingLabel(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    fontWeight: FontWeight? = null,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    val controller = LocalAppearanceStylePreviewController.current
    val color = interfaceStyleColors().foreground
    // Taps do anything only when there is a target and a controller. Otherwise the label is plain
    // text.
    val enabled = previewTarget != null && controller != null
    val labelModifier = if (enabled) {
        // The indication is null, so a tap shows no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = { controller.requestBlink(previewTarget) },
        )
    } else {
        Modifier
    }
    Text(
        text = text,
        modifier = modifier.then(labelModifier),
        color = color,
        fontWeight = fontWeight,
        style = style,
    )
}
