/*
 * Runs a request with a provided token; on a 401 it calls the unauthorized hook, then retries once
 * with a fresh token.
 */
package ua.fenvovan.mp.data.sync.googledrive

class AuthorizedCloudRequests(
    private val accessTokenProvider: suspend () -> String,
    private val onUnauthorized: suspend () -> Unit = {}
) {
    suspend fun execute(request: suspend (accessToken: String) -> CloudHttpResponse): CloudHttpResponse {
        val initial = request(accessTokenProvider())
        if (initial.statusCode != HTTP_UNAUTHORIZED) return initial
        onUnauthorized()
        // A second 401 is returned as is, not retried.
        return request(accessTokenProvider())
    }

    private companion object {
        const val HTTP_UNAUTHORIZED = 401
    }
}
