/*
 * Wraps a raw download callback so that only the rounded fraction is forwarded. The last forwarded
 * value lives in a caller-owned Ref that persists across calls.
 */
package ua.fenvovan.mp.data.module.download

import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.common.port.UrlDownloadProgress

// Reports the registry download fraction only when the whole-percent value changes.
internal fun registryDownloadFractionReporter(
    lastReportedFraction: Ref.ObjectRef<Float?>,
    onProgress: suspend (Float?) -> Unit,
): suspend (UrlDownloadProgress) -> Unit = reporter@{ progress ->
    val fraction = progress.fraction?.roundedToWholePercent()
    // An unknown fraction stays null, so a run of unknown updates is reported only once.
    if (fraction == lastReportedFraction.element) return@reporter
    lastReportedFraction.element = fraction
    onProgress(fraction)
}
