/*
 * Builds a suspend block that downloads raw bytes from a registry URL. The repository's URL
 * transform runs first, illegal characters in its result are encoded next, and download progress
 * goes to onProgress.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.common.net.HttpUrlEncoder
import ua.fenvovan.mp.common.port.UrlDownloadProgress

internal fun registryBytesDownload(
    repository: FenvoVanModuleDownloadRepository,
    url: String,
    onProgress: suspend (UrlDownloadProgress) -> Unit,
): suspend CoroutineScope.() -> ByteArray = {
    repository.urlDownloader.download(
        HttpUrlEncoder.encodeIllegalCharacters(repository.moduleDownloadUrlTransform(url)),
        onProgress,
    )
}
