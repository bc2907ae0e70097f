@file:JvmName("BalloonOutsideTapTargetKt")

package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Provides the active balloon tree's outside-tap dispatcher. Null outside a balloon tree.
 */
internal val LocalBalloonOutsideTapTarget = staticCompositionLocalOf<BalloonOutsideTapTarget?> { null }
