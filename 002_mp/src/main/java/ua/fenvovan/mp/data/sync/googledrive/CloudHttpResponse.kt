/*
 * Holds a cloud HTTP response's status, raw body and headers.
 */
package ua.fenvovan.mp.data.sync.googledrive

data class CloudHttpResponse(
    val statusCode: Int,
    val body: ByteArray,
    val headers: Map<String, String> = emptyMap()
) {
    val isSuccess: Boolean
        get() = statusCode in 200..299

    fun bodyUtf8(): String = body.decodeToString()

    /**
     * Names are compared case-insensitively; if several keys match, the first in the map's
     * iteration order wins.
     */
    fun header(name: String): String? = headers.entries.firstOrNull {
        it.key.lowercase() == name.lowercase()
    }?.value
}
