package ua.fenvovan.mp.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Header animation for the splash checklist screen.
 *
 * Moves the header from the centered position to its parked position at the top.
 * On the first run the header is snapped to the centered position before moving.
 * Does nothing while the header height hasn't been measured yet.
 */
private suspend fun checklistHeaderAnimation(
    headerTopOffsetPx: Animatable<Float, AnimationVector1D>,
    centeredTopOffsetPx: Float,
    parkedHeaderTopPx: Float,
    measuredHeaderHeightPx: MutableIntState,
    headerAnimationStarted: MutableState<Boolean>,
) {
    // Header not measured yet.
    if (measuredHeaderHeightPx.intValue == 0) return
    // The flag is set before snapTo suspends, so a later run continues from the current offset
    // instead of jumping back to center.
    if (!headerAnimationStarted.value) {
        headerAnimationStarted.value = true
        headerTopOffsetPx.snapTo(centeredTopOffsetPx)
    }
    // animateTo cancels any animation already running on this Animatable.
    headerTopOffsetPx.animateTo(
        targetValue = parkedHeaderTopPx,
        animationSpec = tween(
            durationMillis = AppSplashDimensions.headerMoveDurationMillis,
        ),
    )
}
