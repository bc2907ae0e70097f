package ua.fenvovan.mp.data.sync.googledrive

/**
 * Plain HTTP seam for the cloud providers; a platform supplies the client.
 */
interface CloudHttpTransport {
    suspend fun execute(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
    ): CloudHttpResponse

    /**
     * A success body is handed over chunk by chunk and the returned body is empty; an error body
     * is returned in memory as by [execute].
     */
    suspend fun executeStreaming(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        onBodyChunk: suspend (ByteArray) -> Unit,
    ): CloudHttpResponse
}
