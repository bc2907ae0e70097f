package ua.fenvovan.mp.common.port

/**
 * Bytes received so far, counted from the start of the file; the total is null when unknown.
 */
data class UrlDownloadProgress(
    val bytesDownloaded: Long,
    val totalBytes: Long?,
) {
    /**
     * Share of the total received, from 0 to 1, or null when the total is unknown.
     */
    val fraction: Float?
        get() = totalBytes?.takeIf { it > 0 }?.let { total ->
            (bytesDownloaded.toFloat() / total).coerceIn(0f, 1f)
        }
}
