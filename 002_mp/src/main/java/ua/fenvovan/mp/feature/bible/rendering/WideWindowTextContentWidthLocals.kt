/*
 * Composition locals for the saved column width (null by default) and a width-change callback that
 * does nothing by default.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.compositionLocalOf

val LocalWideWindowTextContentMaxWidthDp = compositionLocalOf<Float?> { null }

val LocalWideWindowTextContentMaxWidthChange = compositionLocalOf<(Float) -> Unit> { {} }
