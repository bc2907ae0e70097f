/*
 * Serves as the cleanup of a Compose DisposableEffect: on disposal, it reports the exported
 * commentary abbreviations, if there are any.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class AnnotationsCommentaryExportDisposable(
    private val exportedCommentaryAbbreviations: Set<String>,
    private val currentOnClosedAfterCommentaryExport: State<(Set<String>) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        if (exportedCommentaryAbbreviations.isNotEmpty()) {
            // The callback is read from State at disposal, so it is the latest one rather than the
            // one captured when the effect was created.
            currentOnClosedAfterCommentaryExport.value.invoke(
                exportedCommentaryAbbreviations.toSet(),
            )
        }
    }
}
