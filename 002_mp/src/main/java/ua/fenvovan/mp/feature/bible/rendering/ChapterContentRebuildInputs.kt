/*
 * Holds layout readiness, pixel width, a signature and a retry count that defaults to zero.
 */
package ua.fenvovan.mp.feature.bible.rendering

internal data class ChapterContentRebuildInputs(
    val layoutReady: Boolean,
    val contentWidthPx: Int,
    val signature: String,
    val retry: Int = 0,
)
