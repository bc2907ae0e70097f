/*
 * Implements the URL download port by throwing UnsupportedOperationException, with the requested
 * url in its message; onProgress is never invoked.
 */
package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.UrlDownloadProgress
import ua.fenvovan.mp.common.port.UrlDownloader

object UnavailableUrlDownloader : UrlDownloader {
    override suspend fun download(
        url: String,
        onProgress: suspend (UrlDownloadProgress) -> Unit,
    ): ByteArray = throw UnsupportedOperationException("URL downloading is not wired for this platform: $url")
}
