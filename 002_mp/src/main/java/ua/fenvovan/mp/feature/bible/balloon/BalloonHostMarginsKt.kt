@file:JvmName("BalloonHostMarginsKt")

package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Ambient horizontal host-margin source for balloons.
 */
val LocalBalloonHostMargins: ProvidableCompositionLocal<BalloonHostMargins> =
    staticCompositionLocalOf { BalloonHostMargins.NONE }
