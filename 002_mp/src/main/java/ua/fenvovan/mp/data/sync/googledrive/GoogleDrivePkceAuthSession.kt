/*
 * Gets Google Drive tokens by refreshing with the stored refresh token, or else by a browser
 * sign-in with PKCE whose redirect is parsed and checked before its code is exchanged.
 * Non-interactive calls never open the browser: they fail when no refresh token is stored and
 * rethrow any refresh failure.
 */
package ua.fenvovan.mp.data.sync.googledrive

import ua.fenvovan.mp.common.port.SecureTokenStorage
import ua.fenvovan.mp.data.sync.dropbox.DropboxOAuthPending

/**
 * Browser OAuth 2.0 Authorization Code + PKCE with automatic refresh.
 */
class GoogleDrivePkceAuthSession(
    private val config: GoogleDriveOAuthConfig,
    private val http: CloudHttpTransport,
    private val secureTokenStorage: SecureTokenStorage,
    /** Opens [authorizationUrl] and returns the redirect URL (including the `code` and `state` query parameters). */
    private val openAuthorizationUrl: suspend (authorizationUrl: String) -> String,
) : GoogleDriveAuthSession {

    private val tokenApi = GoogleOAuthTokenApi(http)

    override suspend fun authorize(interactive: Boolean): GoogleDriveAuthTokens {
        check(config.isConfigured) {
            "Google Drive OAuth is not configured (missing client ID / redirect URI). " +
                "See docs/ops/cloud-provider-setup.md."
        }
        val storedRefresh = secureTokenStorage.read("google_drive.refresh_token")
        if (storedRefresh.isNullOrBlank()) {
            if (!interactive) throw IllegalStateException("Google Drive authorization requires user interaction.")
            return authorizeInteractively()
        }
        return try {
            tokenApi.refreshAccessToken(config, storedRefresh)
        } catch (error: Exception) {
            // An interactive call whose refresh fails deletes the stored refresh token before
            // signing in again, so that token is not retried if the new sign-in also fails.
            if (!interactive) throw error
            secureTokenStorage.delete("google_drive.refresh_token")
            authorizeInteractively()
        }
    }

    private suspend fun authorizeInteractively(): GoogleDriveAuthTokens {
        val challenge = GoogleOAuthPkce.createChallenge()
        val state = GoogleOAuthPkce.createState()
        val authUrl = GoogleOAuthPkce.buildAuthorizeUrl(config, challenge, state)
        val params = DropboxOAuthPending.parseQueryParams(openAuthorizationUrl(authUrl))
        params["error"]?.takeIf { it.isNotBlank() }?.let { error ->
            throw IllegalStateException("Google Drive authorization failed: $error")
        }
        // The state must equal the one made for this attempt; a missing or different value fails
        // before any code is exchanged.
        check(params["state"] == state) { "Google Drive authorization state mismatch." }
        val code = params["code"]?.takeIf { it.isNotBlank() }
            ?: error("Google Drive authorization returned no code.")
        // The verifier behind the challenge in the authorization URL is sent with the code, tying
        // the exchange to this attempt.
        return tokenApi.exchangeAuthorizationCode(config, code, challenge.verifier)
    }
}
