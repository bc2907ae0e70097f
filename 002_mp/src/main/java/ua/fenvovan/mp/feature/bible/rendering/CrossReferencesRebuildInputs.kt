/*
 * Holds layout readiness, pixel width, a signature and a required revision; equality compares all
 * four.
 */
package ua.fenvovan.mp.feature.bible.rendering

internal data class CrossReferencesRebuildInputs(
    val layoutReady: Boolean,
    val contentWidthPx: Int,
    val signature: String,
    val revision: Int,
)
