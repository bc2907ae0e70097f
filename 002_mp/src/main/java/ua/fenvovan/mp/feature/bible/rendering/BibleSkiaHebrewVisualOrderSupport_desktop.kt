/*
 * Reports that this desktop Skia shaper needs no manual Hebrew reordering.
 */
package ua.fenvovan.mp.feature.bible.rendering

internal fun bibleSkiaShaperNeedsManualHebrewVisualOrder(): Boolean = false
