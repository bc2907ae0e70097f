/*
 * Composition local exposing the nearest menu anchor, or null when none is provided.
 */
@file:JvmName("WindowModuleMenuAnchorKt")

package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.staticCompositionLocalOf

val LocalWindowModuleMenuAnchor = staticCompositionLocalOf<WindowModuleMenuAnchor?> {
    null
}
