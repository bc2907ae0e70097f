/*
 * Converts raw byte-count updates into module progress for the DOWNLOADING stage. When an update
 * carries no total, the module's declared sizeBytes is used instead. The last rounded fraction
 * lives in the caller-owned Ref, so repeated values are suppressed across calls.
 */
package ua.fenvovan.mp.data.module.download

import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.common.port.UrlDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.module.registry.DownloadableModule

// Reports download progress only when the whole-percent value changes.
internal fun sizeBytesProgressReporter(
    module: DownloadableModule,
    lastReportedFraction: Ref.ObjectRef<Float?>,
    onProgress: suspend (ModuleDownloadProgress) -> Unit,
): suspend (UrlDownloadProgress) -> Unit = reporter@{ progress ->
    val totalBytes = progress.totalBytes ?: module.sizeBytes
    // When no fraction can be derived, the update is dropped and lastReportedFraction is left
    // untouched.
    val rawFraction = progress.bytesDownloaded.downloadFraction(totalBytes) ?: return@reporter
    val fraction = rawFraction.roundedToWholePercent()
    if (fraction == lastReportedFraction.element) return@reporter
    lastReportedFraction.element = fraction
    onProgress(ModuleDownloadProgress(ModuleDownloadStage.DOWNLOADING, fraction = fraction))
}
