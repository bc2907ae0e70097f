/*
 * Gets OneDrive OAuth tokens, either by refreshing the refresh token kept in secure storage or by
 * running a browser Authorization Code flow with PKCE. The authorize method checks the config and
 * reads the stored refresh token under "onedrive.refresh_token". It then tries a refresh through
 * OneDriveOAuthTokenApi. If that refresh is rejected, it deletes the token and falls back to the
 * interactive flow, but only when interaction is allowed. The interactive flow builds a challenge
 * and state and passes the URL to the caller-supplied opener. It then parses the returned
 * redirect, checks its error, state and code, and exchanges the code together with the verifier.
 */
package ua.fenvovan.mp.data.sync.onedrive

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import ua.fenvovan.mp.common.port.SecureTokenStorage
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport

/**
 * Browser OAuth 2.0 Authorization Code + PKCE with automatic refresh.
 */
class OneDrivePkceAuthSession(
    private val config: OneDriveOAuthConfig,
    private val http: CloudHttpTransport,
    private val secureTokenStorage: SecureTokenStorage,
    /** Opens [authorizationUrl] and returns the redirect URL (including the `code` and `state` query parameters). */
    private val openAuthorizationUrl: suspend (authorizationUrl: String) -> String,
) : OneDriveAuthSession {

    private val tokenApi = OneDriveOAuthTokenApi(http)

    override suspend fun authorize(interactive: Boolean): OneDriveAuthTokens {
        check(config.isConfigured) {
            "OneDrive OAuth is not configured (missing client ID / redirect URI). " +
                "Paste the Azure Application (client) ID into config/onedrive-oauth.properties " +
                "(see docs/ops/onedrive-console-values.md)."
        }
        val storedRefresh = secureTokenStorage.read("onedrive.refresh_token")
        if (storedRefresh.isNullOrBlank()) {
            if (!interactive) throw IllegalStateException("OneDrive authorization requires user interaction.")
            return authorizeInteractively()
        }
        // Cancellation and IO errors are rethrown untouched, so a cancelled coroutine or a network
        // outage keeps the stored refresh token; any other failure counts as a rejected token.
        return try {
            tokenApi.refreshAccessToken(config, storedRefresh)
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            throw error
        } catch (error: Exception) {
            if (!interactive) throw error
            // Once deleted, a later non-interactive call finds no token and fails fast instead of
            // retrying the same rejected one.
            secureTokenStorage.delete("onedrive.refresh_token")
            authorizeInteractively()
        }
    }

    private suspend fun authorizeInteractively(): OneDriveAuthTokens {
        val challenge = OneDriveOAuthPkce.createChallenge()
        val state = OneDriveOAuthPkce.createState()
        val authUrl = OneDriveOAuthPkce.buildAuthorizeUrl(config, challenge, state)
        val redirectUrl = openAuthorizationUrl(authUrl)
        val params = parseQueryParams(redirectUrl)
        params["error"]?.takeIf { it.isNotBlank() }?.let { error ->
            val description = params["error_description"]?.takeIf { it.isNotBlank() }
            throw IllegalStateException(
                buildString {
                    append("OneDrive authorization failed: ").append(error)
                    if (description != null) append(" (").append(description).append(')')
                },
            )
        }
        // State must equal the value made for this attempt; a redirect lacking state gives null
        // and fails too.
        check(params["state"] == state) { "OneDrive authorization state mismatch." }
        val code = params["code"]?.takeIf { it.isNotBlank() }
            ?: error("OneDrive authorization returned no code.")
        // Sending the verifier that matches the challenge in the authorize URL lets the token
        // endpoint tie this exchange to the same flow.
        return tokenApi.exchangeAuthorizationCode(config, code, challenge.verifier)
    }

    private fun parseQueryParams(redirectUrl: String): Map<String, String> {
        val query = redirectUrl.substringAfter('?', missingDelimiterValue = "")
            .substringBefore('#')
        if (query.isBlank()) return emptyMap()
        return query.split('&').mapNotNull { pair ->
            val key = pair.substringBefore('=', missingDelimiterValue = "").takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            val value = decodeUrlComponent(pair.substringAfter('=', missingDelimiterValue = ""))
            key to value
        }.toMap()
    }

    /**
     * Bytes are collected first and decoded as UTF-8 at the end, so a multi-byte sequence such as
     * "%C3%A9" becomes one character.
     */
    private fun decodeUrlComponent(value: String): String {
        val bytes = ArrayList<Byte>()
        var i = 0
        while (i < value.length) {
            val ch = value[i]
            when {
                ch == '+' -> {
                    bytes += ' '.code.toByte()
                    i++
                }
                // A '%' without two following characters is kept literally.
                ch == '%' && i + 2 < value.length -> {
                    // For example, "%2F" parses "2F" as base 16 into one byte, and i skips all
                    // three characters.
                    val hex = value.substring(i + 1, i + 3).toInt(16).toByte()
                    bytes += hex
                    i += 3
                }
                else -> {
                    bytes += ch.code.toByte()
                    i++
                }
            }
        }
        return bytes.toByteArray().decodeToString()
    }

    override suspend fun clearLocalSession() {
        super.clearLocalSession()
    }
}
