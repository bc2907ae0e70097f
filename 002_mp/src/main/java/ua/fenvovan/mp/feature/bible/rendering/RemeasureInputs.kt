/*
 * Groups layout readiness, content width and appearance key for remeasure decisions.
 */
package ua.fenvovan.mp.feature.bible.rendering

internal data class RemeasureInputs(
    val layoutReady: Boolean,
    val contentWidthPx: Int,
    val appearanceKey: AppearanceRemeasureKey,
)
