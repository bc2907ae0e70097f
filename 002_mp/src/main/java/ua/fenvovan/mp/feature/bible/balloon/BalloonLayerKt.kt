@file:JvmName("BalloonLayerKt")

package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal exposing the [BalloonLayer] to descendant composables.
 * Defaults to `null` when no layer is provided.
 */
val LocalBalloonLayer = staticCompositionLocalOf<BalloonLayer?> { null }
