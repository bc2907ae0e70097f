@file:JvmName("ScreenLayoutKt")

package ua.fenvovan.mp.common.ui.layout

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntSize

/**
 * Aspect ratio (width / height) at or above which the layout is considered landscape.
 */
const val LandscapeMinWidthToHeight = 1.25f

/**
 * Lower aspect ratio down to which a layout that was already landscape stays landscape.
 */
const val LandscapeKeepMinWidthToHeight = 1f

/**
 * A zero or negative size is never landscape; e.g. 1250x1000 is landscape, 1200x1000 is not.
 */
fun isLandscapeLayout(width: Float, height: Float): Boolean =
    width > 0f && height > 0f && width >= height * LandscapeMinWidthToHeight

/**
 * Same as the two-argument overload, but if [wasLandscape] is `true` the layout stays landscape
 * down to the lower [LandscapeKeepMinWidthToHeight] ratio.
 */
fun isLandscapeLayout(width: Float, height: Float, wasLandscape: Boolean): Boolean {
    if (width <= 0f || height <= 0f) return false
    // Once landscape, the layout stays landscape until the width falls below the height; e.g.
    // 1100x1000 keeps landscape but never enters it.
    val threshold = if (wasLandscape) LandscapeKeepMinWidthToHeight else LandscapeMinWidthToHeight
    return width >= height * threshold
}

/**
 * Computes whether the layout for [hostSize] is landscape. The IME insets are added back to the
 * size so that the space taken by the keyboard is counted as well.
 *
 * The previous result is remembered: a layout that was landscape stays landscape down to
 * [LandscapeKeepMinWidthToHeight]. While the size is not known yet, the previous result
 * (or portrait, if there is none) is returned.
 */
@Composable
fun rememberLandscapeLayout(hostSize: IntSize): Boolean {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val imeInsets = WindowInsets.ime
    val landscapeAtKeyboardOpening = remember { mutableStateOf<Boolean?>(null) }
    // An unmeasured size returns the last result, or portrait if there is none.
    if (hostSize.width <= 0 || hostSize.height <= 0) return landscapeAtKeyboardOpening.value ?: false
    val keyboardExtraPassedToContentBox =
        imeInsets.getLeft(density, layoutDirection) + imeInsets.getRight(density, layoutDirection)
    // The IME insets are added back, so space taken by the keyboard still counts toward the ratio.
    val width = hostSize.width + keyboardExtraPassedToContentBox
    val keyboardExtraAddedToHostHeight = imeInsets.getTop(density) + imeInsets.getBottom(density)
    val height = hostSize.height + keyboardExtraAddedToHostHeight
    val keepPreviousLandscape = landscapeAtKeyboardOpening.value
    // With no previous result, the stricter entry threshold applies.
    val landscape = if (keepPreviousLandscape == null) {
        isLandscapeLayout(width.toFloat(), height.toFloat())
    } else {
        isLandscapeLayout(width.toFloat(), height.toFloat(), keepPreviousLandscape)
    }
    // Stored only after the composition is applied, so the next call sees this result as the
    // previous one.
    SideEffect { landscapeAtKeyboardOpening.value = landscape }
    return landscape
}
