package ua.fenvovan.mp.common.port

/**
 * Downloads content from URLs.
 */
interface UrlDownloader {
    suspend fun download(
        url: String,
        onProgress: suspend (UrlDownloadProgress) -> Unit = {},
    ): ByteArray

    /**
     * Writes the body from [startByte] on into [filePath]; [validator] is sent as If-Range when
     * resuming. This default has no range support: it downloads the whole body and reports a
     * fresh start without a validator.
     */
    suspend fun downloadRangeToFile(
        url: String,
        fileSystem: FileSystem,
        filePath: String,
        startByte: Long,
        validator: String?,
        onProgress: suspend (UrlDownloadProgress) -> Unit,
    ): UrlRangeResponse {
        val bytes = download(url, onProgress)
        fileSystem.write(filePath, bytes)
        return UrlRangeResponse(startByte = 0, totalBytes = bytes.size.toLong(), validator = null)
    }
}
