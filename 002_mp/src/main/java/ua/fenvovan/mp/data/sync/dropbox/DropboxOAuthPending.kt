/*
 * Stores a PKCE verifier and state before a Dropbox authorization redirect, then, when the
 * redirect returns, parses its query, checks the error and state parameters, and trades the code
 * plus the stored verifier for tokens through DropboxOAuthTokenApi. save must run before
 * exchangeRedirectIfPending, which returns null when nothing usable is stored. Each rejection path
 * clears both entries before throwing, and a successful exchange clears them before returning; if
 * the token call itself throws, the entries stay stored.
 */
package ua.fenvovan.mp.data.sync.dropbox

import ua.fenvovan.mp.common.port.SecureTokenStorage
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport

/**
 * In-flight OAuth PKCE parameters and redirect exchange; the parameters are
 * kept in [SecureTokenStorage].
 */
object DropboxOAuthPending {
    const val KEY_VERIFIER = "dropbox.oauth.pending_verifier"
    const val KEY_STATE = "dropbox.oauth.pending_state"

    suspend fun save(
        secureTokenStorage: SecureTokenStorage,
        verifier: String,
        state: String,
    ) {
        secureTokenStorage.write(KEY_VERIFIER, verifier)
        secureTokenStorage.write(KEY_STATE, state)
    }

    suspend fun clear(secureTokenStorage: SecureTokenStorage) {
        secureTokenStorage.delete(KEY_VERIFIER)
        secureTokenStorage.delete(KEY_STATE)
    }

    suspend fun read(secureTokenStorage: SecureTokenStorage): PendingPkce? {
        // A missing or blank value under either key yields null, so half-written state counts as
        // nothing pending.
        val verifier = secureTokenStorage.read(KEY_VERIFIER)?.takeIf { it.isNotBlank() } ?: return null
        val state = secureTokenStorage.read(KEY_STATE)?.takeIf { it.isNotBlank() } ?: return null
        return PendingPkce(verifier = verifier, state = state)
    }

    suspend fun exchangeRedirectIfPending(
        redirectUrl: String,
        config: DropboxOAuthConfig,
        http: CloudHttpTransport,
        secureTokenStorage: SecureTokenStorage,
    ): DropboxAuthTokens? {
        val pending = read(secureTokenStorage) ?: return null
        return finishAuthorization(
            redirectUrl = redirectUrl,
            expectedState = pending.state,
            codeVerifier = pending.verifier,
            config = config,
            http = http,
            secureTokenStorage = secureTokenStorage,
        )
    }

    suspend fun finishAuthorization(
        redirectUrl: String,
        expectedState: String,
        codeVerifier: String,
        config: DropboxOAuthConfig,
        http: CloudHttpTransport,
        secureTokenStorage: SecureTokenStorage,
    ): DropboxAuthTokens {
        val params = parseQueryParams(redirectUrl)
        val error = params["error"]
        // The error parameter is checked first, so a failure reported by Dropbox is raised even
        // when the state would also mismatch.
        if (!error.isNullOrBlank()) {
            clear(secureTokenStorage)
            val description = params["error_description"]?.takeIf { it.isNotBlank() }
            throw IllegalStateException(
                "Dropbox authorization failed: $error" + (description?.let { " ($it)" } ?: ""),
            )
        }
        val returnedState = params["state"]
        // A redirect with no state gives null here, which never equals the non-null expected state
        // and so is rejected.
        if (returnedState != expectedState) {
            clear(secureTokenStorage)
            throw IllegalStateException("Dropbox authorization state mismatch.")
        }
        val code = params["code"]?.takeIf { it.isNotBlank() } ?: run {
            clear(secureTokenStorage)
            throw IllegalStateException("Dropbox authorization returned no code.")
        }
        val tokens = DropboxOAuthTokenApi(http).exchangeAuthorizationCode(
            config = config,
            code = code,
            codeVerifier = codeVerifier,
        )
        // Clearing happens only after tokens are obtained, so the same pending pair cannot be
        // reused for a second exchange.
        clear(secureTokenStorage)
        return tokens
    }

    internal fun parseQueryParams(redirectUrl: String): Map<String, String> {
        val queryStart = redirectUrl.indexOf('?')
        if (queryStart == -1) return emptyMap()
        val query = redirectUrl.substring(queryStart + 1).substringBefore('#')
        if (query.isBlank()) return emptyMap()
        return query.split('&')
            .mapNotNull { pair ->
                val key = pair.substringBefore('=', "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                key to decodeUrlComponent(pair.substringAfter('=', ""))
            }
            .toMap()
    }

    // Percent-decodes a URL component ('+' becomes a space) and reads the bytes as UTF-8.
    private fun decodeUrlComponent(value: String): String {
        val bytes = ArrayList<Byte>()
        var index = 0
        while (index < value.length) {
            when (val c = value[index]) {
                '+' -> {
                    bytes.add(' '.code.toByte())
                    index++
                }

                '%' -> {
                    // Two characters must follow '%'; in "a%4" the '%' is kept literally. Non-hex
                    // digits make toInt throw NumberFormatException.
                    if (index + 2 < value.length) {
                        val hex = value.substring(index + 1, index + 3)
                        bytes.add(hex.toInt(16).toByte())
                        index += 3
                    } else {
                        bytes.add(c.code.toByte())
                        index++
                    }
                }

                else -> {
                    bytes.add(c.code.toByte())
                    index++
                }
            }
        }
        // decodeToString replaces malformed UTF-8 sequences with the replacement character instead
        // of throwing.
        return bytes.toByteArray().decodeToString()
    }

    /**
     * Verifier and state returned together by read, only when both are present and non-blank.
     */
    data class PendingPkce(
        val verifier: String,
        val state: String,
    )
}
