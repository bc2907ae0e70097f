package ua.fenvovan.mp.common.ui.control

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/** Alpha the custom scroll bars settle to once shown — half opacity, non-intrusive. */
internal const val ScrollBarShownAlpha = 0.5f

/** How long a scroll bar stays visible after it stops being active before it fades out. */
internal const val ScrollBarHideDelayMs = 1_000L

private const val ScrollBarFadeInMs = 150

private const val ScrollBarFadeOutMs = 300

/**
 * Alpha for a custom auto-fade scroll bar: fades in to [ScrollBarShownAlpha] while [active],
 * and once it stops being active waits [ScrollBarHideDelayMs] then fades out.
 * [active] drives a [LaunchedEffect], so each change of it restarts the animation.
 */
@Composable
internal fun rememberAutoFadeScrollBarAlpha(active: Boolean): Float {
    // Starts at 0, so the bar is hidden until it first becomes active.
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(active) {
        if (active) {
            // animateTo starts from the current value, so reactivating during a fade-out reverses
            // smoothly.
            alpha.animateTo(ScrollBarShownAlpha, tween(durationMillis = ScrollBarFadeInMs))
        } else {
            // A change back to active cancels this delay, so brief pauses never hide the bar.
            delay(ScrollBarHideDelayMs)
            alpha.animateTo(0f, tween(durationMillis = ScrollBarFadeOutMs))
        }
    }
    return alpha.value
}
