/*
 * Exchanges an OAuth authorization code plus its PKCE verifier, or a refresh token, for Google
 * access tokens at Google's token endpoint. Both public methods build a URL-encoded form and pass
 * it to one private step. That step posts the form over the injected transport, throws when the
 * status is not a success, and parses the JSON reply. The reply becomes GoogleDriveAuthTokens with
 * an absolute expiry time and an account label taken from the id token's email claim.
 */
package ua.fenvovan.mp.data.sync.googledrive

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Clock
import kotlinx.serialization.json.Json

class GoogleOAuthTokenApi(
    private val http: CloudHttpTransport,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    suspend fun exchangeAuthorizationCode(
        config: GoogleDriveOAuthConfig,
        code: String,
        codeVerifier: String,
    ): GoogleDriveAuthTokens {
        val form = buildString {
            append("code=").append(GoogleOAuthPkce.urlEncode(code))
            append("&client_id=").append(GoogleOAuthPkce.urlEncode(config.clientId))
            append("&redirect_uri=").append(GoogleOAuthPkce.urlEncode(config.redirectUri))
            append("&grant_type=authorization_code")
            append("&code_verifier=").append(GoogleOAuthPkce.urlEncode(codeVerifier))
            // The client secret is sent only when it is configured and non-blank; otherwise the
            // request relies on the PKCE verifier alone.
            config.clientSecret?.takeIf { it.isNotBlank() }?.let {
                append("&client_secret=").append(GoogleOAuthPkce.urlEncode(it))
            }
        }
        return postTokenForm(form)
    }

    suspend fun refreshAccessToken(
        config: GoogleDriveOAuthConfig,
        refreshToken: String,
    ): GoogleDriveAuthTokens {
        val form = buildString {
            append("refresh_token=").append(GoogleOAuthPkce.urlEncode(refreshToken))
            append("&client_id=").append(GoogleOAuthPkce.urlEncode(config.clientId))
            append("&grant_type=refresh_token")
            config.clientSecret?.takeIf { it.isNotBlank() }?.let {
                append("&client_secret=").append(GoogleOAuthPkce.urlEncode(it))
            }
        }
        val tokens = postTokenForm(form)
        // The refresh response may leave out refresh_token, so the token passed in is kept and
        // callers do not lose it.
        return tokens.copy(
            refreshToken = tokens.refreshToken ?: refreshToken,
        )
    }

    private suspend fun postTokenForm(form: String): GoogleDriveAuthTokens {
        val response = http.execute(
            method = "POST",
            url = "https://oauth2.googleapis.com/token",
            headers = mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            body = form.encodeToByteArray(),
        )
        // A failed request throws IllegalStateException carrying the status code and raw body, and
        // no tokens are parsed.
        if (!response.isSuccess) {
            val responseBody = response.bodyUtf8()
            // The extra hint is added only when the body mentions a missing client secret.
            val hint = when {
                "client_secret is missing" in responseBody ->
                    " For the web app, use a Google OAuth client of type Single-page application " +
                        "(not Web application). See docs/ops/google-drive-console-values.md."
                else -> ""
            }
            error(
                buildString {
                    append("Google OAuth token request failed (")
                    append(response.statusCode)
                    append("): ")
                    append(responseBody)
                    append(hint)
                },
            )
        }
        val parsed = json.decodeFromString(GoogleTokenResponse.serializer(), response.bodyUtf8())
        // Expire 30 seconds early to leave room for clock skew and request latency.
        val expiresAt = parsed.expiresIn?.let { seconds ->
            Clock.System.now().toEpochMilliseconds() + seconds * 1000L - 30_000L
        }
        // expiresAtEpochMs is null when the reply has no expires_in. For example, expires_in 3600
        // read at time T gives T + 3,570,000 ms.
        return GoogleDriveAuthTokens(
            accessToken = parsed.accessToken,
            refreshToken = parsed.refreshToken,
            accountLabel = emailFromIdToken(parsed.idToken),
            expiresAtEpochMs = expiresAt,
        )
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun emailFromIdToken(idToken: String?): String? {
        // Returns null for a missing or blank token or one with fewer than two dot-separated
        // parts.
        if (idToken.isNullOrBlank()) return null
        val segments = idToken.split('.')
        if (segments.size < 2) return null
        val payload = runCatching {
            val segment = segments[1]
            // JWT segments are base64url without padding.
            val mod = segment.length % 4
            // Padding example: a 10-character segment has mod 2, so "==" is added to reach 12.
            // With mod 1, "===" is added, the decode throws, and the function returns null.
            val padded = if (mod == 0) segment else segment + "=".repeat(4 - mod)
            Base64.UrlSafe.decode(padded).decodeToString()
        }.getOrNull() ?: return null
        // A payload that is not valid JSON, or a blank email, gives null, which leaves
        // accountLabel null.
        return runCatching {
            json.decodeFromString(GoogleIdTokenPayload.serializer(), payload).email
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
