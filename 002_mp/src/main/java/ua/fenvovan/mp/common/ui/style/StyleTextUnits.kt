/*
 * Converts style font sizes from dp to sp through a Density, so the user font scale leaves their
 * rendered size unchanged.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

fun Density.styleFontSize(sizeDp: Float): TextUnit = Dp(sizeDp).toSp()

/**
 * Without the JvmName, both functions would compile to the same static styleFontSize(Density,
 * float) signature.
 */
@JvmName("styleFontSizePlain")
fun styleFontSize(density: Density, sizeDp: Float): TextUnit = density.styleFontSize(sizeDp)
