/*
 * Exchanges Dropbox OAuth authorization codes and refresh tokens for access tokens, and looks up
 * the signed-in account's label, all through the injected CloudHttpTransport. Both grant flows
 * build a URL-encoded form and send it through postTokenForm, which turns the JSON reply into
 * DropboxAuthTokens with an absolute expiry. Each flow then adjusts that result: the code exchange
 * adds an account label, and the refresh fills in a missing refresh token.
 */
package ua.fenvovan.mp.data.sync.dropbox

import kotlinx.serialization.json.Json
import kotlin.time.Clock
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport

class DropboxOAuthTokenApi(
    private val http: CloudHttpTransport,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    suspend fun exchangeAuthorizationCode(
        config: DropboxOAuthConfig,
        code: String,
        codeVerifier: String,
    ): DropboxAuthTokens {
        val form = buildString {
            append("code=").append(DropboxOAuthPkce.urlEncode(code))
            append("&grant_type=authorization_code")
            append("&client_id=").append(DropboxOAuthPkce.urlEncode(config.appKey))
            append("&redirect_uri=").append(DropboxOAuthPkce.urlEncode(config.redirectUri))
            append("&code_verifier=").append(DropboxOAuthPkce.urlEncode(codeVerifier))
            // client_secret is appended only when the config holds a non-blank secret; otherwise
            // the form carries just client_id and code_verifier.
            config.appSecret?.takeIf { it.isNotBlank() }?.let { secret ->
                append("&client_secret=").append(DropboxOAuthPkce.urlEncode(secret))
            }
        }
        val tokens = postTokenForm(form)
        // postTokenForm always returns a null accountLabel, so every code exchange makes the extra
        // get_current_account call; a failed lookup leaves the label null.
        return tokens.copy(
            accountLabel = tokens.accountLabel ?: fetchAccountLabel(tokens.accessToken),
        )
    }

    suspend fun refreshAccessToken(config: DropboxOAuthConfig, refreshToken: String): DropboxAuthTokens {
        val form = buildString {
            append("grant_type=refresh_token")
            append("&refresh_token=").append(DropboxOAuthPkce.urlEncode(refreshToken))
            append("&client_id=").append(DropboxOAuthPkce.urlEncode(config.appKey))
            config.appSecret?.takeIf { it.isNotBlank() }?.let { secret ->
                append("&client_secret=").append(DropboxOAuthPkce.urlEncode(secret))
            }
        }
        val tokens = postTokenForm(form)
        // Keeps the refresh token passed in when the response omits one, so the returned tokens
        // stay refreshable.
        return tokens.copy(refreshToken = tokens.refreshToken ?: refreshToken)
    }

    suspend fun fetchAccountLabel(accessToken: String): String? {
        val response = http.execute(
            method = "POST",
            url = "https://api.dropboxapi.com/2/users/get_current_account",
            headers = mapOf(
                "Authorization" to "Bearer $accessToken",
                "Content-Type" to "application/json",
            ),
            body = "null".encodeToByteArray(),
        )
        // Nothing here throws: a failed status or an unparseable body both yield null. The label
        // prefers email, then display name, and skips blank values.
        if (!response.isSuccess) return null
        val account = runCatching {
            json.decodeFromString(DropboxAccountResponse.serializer(), response.bodyUtf8())
        }.getOrNull() ?: return null
        return account.email?.takeIf { it.isNotBlank() }
            ?: account.name?.displayName?.takeIf { it.isNotBlank() }
    }

    private suspend fun postTokenForm(form: String): DropboxAuthTokens {
        val response = http.execute(
            method = "POST",
            url = "https://api.dropboxapi.com/oauth2/token",
            headers = mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            body = form.encodeToByteArray(),
        )
        // A failed reply throws IllegalStateException carrying the status and body; a malformed
        // success body throws from the decoder below.
        if (!response.isSuccess) {
            error("Dropbox OAuth token request failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        val parsed = json.decodeFromString(DropboxTokenResponse.serializer(), response.bodyUtf8())
        // Expiry is placed 30 seconds before the reported lifetime ends.
        val expiresAtMillis = parsed.expiresIn?.let { expiresIn ->
            Clock.System.now().toEpochMilliseconds() + expiresIn * 1000L - 30_000L
        }
        // For example, an expiresIn of 14400 gives now plus 14,370,000 ms. A missing expiresIn
        // leaves expiresAtEpochMs null.
        return DropboxAuthTokens(
            accessToken = parsed.accessToken,
            refreshToken = parsed.refreshToken,
            accountLabel = null,
            expiresAtEpochMs = expiresAtMillis,
        )
    }
}
