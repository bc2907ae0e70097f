/*
 * Supplies composition-local fallbacks for when no provider exists: default pointer gestures, a
 * no-op gesture shield, and enabled text gestures.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Because this local is static, providing a new value recomposes the whole provided subtree, not
 * only the places that read it.
 */
val LocalPlatformPointerGestures: ProvidableCompositionLocal<PlatformPointerGestures> =
    staticCompositionLocalOf { DefaultPlatformPointerGestures }

val LocalMenuPullTabSystemGestureShield: ProvidableCompositionLocal<MenuPullTabSystemGestureShield> =
    staticCompositionLocalOf { NoOpMenuPullTabSystemGestureShield }

/**
 * When false, Bible body text gestures are disabled. Enabled by default.
 */
val LocalBibleTextGesturesEnabled = staticCompositionLocalOf { true }
