/*
 * Obtains and renews OneDrive OAuth tokens by posting URL-encoded forms to the Microsoft consumer
 * token endpoint through CloudHttpTransport, and looks up an account label from Microsoft Graph.
 * exchangeAuthorizationCode sends the authorization code with its PKCE verifier, and
 * refreshAccessToken sends a refresh token. Both go through postTokenForm, which decodes the
 * response and computes the expiry time. Only the code exchange fills in a label, falling back to
 * a Graph /me call.
 */
package ua.fenvovan.mp.data.sync.onedrive

import kotlin.time.Clock
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport

class OneDriveOAuthTokenApi(
    private val http: CloudHttpTransport,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    suspend fun exchangeAuthorizationCode(
        config: OneDriveOAuthConfig,
        code: String,
        codeVerifier: String,
    ): OneDriveAuthTokens {
        // The form is built by hand, so each caller-supplied value passes through urlEncode; the
        // scope list is joined with spaces first and then encoded as one value.
        val form = buildString {
            append("client_id=").append(OneDriveOAuthPkce.urlEncode(config.clientId))
            append("&scope=").append(OneDriveOAuthPkce.urlEncode(OneDriveOAuthConfig.DEFAULT_SCOPES.joinToString(" ")))
            append("&code=").append(OneDriveOAuthPkce.urlEncode(code))
            append("&redirect_uri=").append(OneDriveOAuthPkce.urlEncode(config.redirectUri))
            append("&grant_type=authorization_code")
            append("&code_verifier=").append(OneDriveOAuthPkce.urlEncode(codeVerifier))
        }
        // If the token result has no label, fetchAccountLabel is called with the new access token;
        // a null from it leaves the label null rather than failing the exchange.
        return postTokenForm(form).let { tokens ->
            val label =
                tokens.accountLabel ?: fetchAccountLabel(tokens.accessToken)
            tokens.copy(accountLabel = label)
        }
    }

    suspend fun refreshAccessToken(
        config: OneDriveOAuthConfig,
        refreshToken: String,
    ): OneDriveAuthTokens {
        val form = buildString {
            append("client_id=").append(OneDriveOAuthPkce.urlEncode(config.clientId))
            append("&scope=").append(OneDriveOAuthPkce.urlEncode(OneDriveOAuthConfig.DEFAULT_SCOPES.joinToString(" ")))
            append("&refresh_token=").append(OneDriveOAuthPkce.urlEncode(refreshToken))
            append("&grant_type=refresh_token")
        }
        val tokens = postTokenForm(form)
        // When the response omits a refresh token, the one just used is kept so the next refresh
        // still has one.
        return tokens.copy(refreshToken = tokens.refreshToken ?: refreshToken)
    }

    suspend fun fetchAccountLabel(accessToken: String): String? {
        val response = http.execute(
            method = "GET",
            url = GRAPH_ME_URL,
            headers = mapOf("Authorization" to "Bearer $accessToken"),
        )
        if (!response.isSuccess) return null
        // Decode errors become null through runCatching; the first non-blank of mail,
        // userPrincipalName and displayName is returned.
        return runCatching {
            val me = json.decodeFromString(GraphMeResponse.serializer(), response.bodyUtf8())
            me.mail?.takeIf { it.isNotBlank() }
                ?: me.userPrincipalName?.takeIf { it.isNotBlank() }
                ?: me.displayName?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    private suspend fun postTokenForm(form: String): OneDriveAuthTokens {
        val response = http.execute(
            method = "POST",
            url = TOKEN_URL,
            headers = mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            body = form.encodeToByteArray(),
        )
        // Any non-success status throws IllegalStateException carrying the status code and the
        // response body.
        check(response.isSuccess) {
            "OneDrive OAuth token request failed (${response.statusCode}): ${response.bodyUtf8()}"
        }
        val body = json.decodeFromString(MsTokenResponse.serializer(), response.bodyUtf8())
        // Treat the token as expired 30 seconds before the server-reported lifetime ends.
        val expiresAtMs =
            body.expiresIn?.let { seconds ->
                Clock.System.now().toEpochMilliseconds() + seconds * 1_000L - 30_000L
            }
        // With expiresIn of 3600, expiresAtMs is now + 3,600,000 − 30,000 = now + 3,570,000 ms; a
        // missing expiresIn gives a null expiry.
        return OneDriveAuthTokens(
            accessToken = body.accessToken,
            refreshToken = body.refreshToken,
            expiresAtEpochMs = expiresAtMs,
        )
    }

    companion object {
        private const val TOKEN_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token"
        private const val GRAPH_ME_URL = "https://graph.microsoft.com/v1.0/me"
    }
}
