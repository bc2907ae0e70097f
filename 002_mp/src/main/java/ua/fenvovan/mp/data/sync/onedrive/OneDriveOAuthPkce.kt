/*
 * Builds OneDrive sign-in URLs for the authorization-code flow with PKCE, reusing the Google PKCE
 * helpers for the challenge, the state and URL encoding. A caller first creates a challenge and a
 * state, then passes both with a configured OneDriveOAuthConfig to buildAuthorizeUrl.
 */
package ua.fenvovan.mp.data.sync.onedrive

import ua.fenvovan.mp.data.sync.googledrive.GoogleOAuthPkce
import ua.fenvovan.mp.data.sync.googledrive.GoogleOAuthPkceChallenge

object OneDriveOAuthPkce {

    fun createChallenge(): GoogleOAuthPkceChallenge = GoogleOAuthPkce.createChallenge()

    fun createState(): String = GoogleOAuthPkce.createState()

    fun buildAuthorizeUrl(
        config: OneDriveOAuthConfig,
        challenge: GoogleOAuthPkceChallenge,
        state: String,
        scopes: List<String> = OneDriveOAuthConfig.DEFAULT_SCOPES
    ): String {
        // Throws IllegalArgumentException before any URL is built when the client id or the
        // redirect URI is blank.
        require(config.isConfigured) {
            "OneDrive OAuth clientId/redirectUri are not configured. " +
                "See docs/ops/cloud-provider-setup.md."
        }
        return buildString {
            append(OneDriveOAuthConfig.AUTHORIZE_ENDPOINT)
            append("?client_id=").append(urlEncode(config.clientId))
            append("&response_type=code")
            append("&redirect_uri=").append(urlEncode(config.redirectUri))
            append("&response_mode=query")
            // Scopes are joined with spaces and encoded as one value, so the defaults become
            // offline_access User.Read Files.ReadWrite.
            append("&scope=").append(urlEncode(scopes.joinToString(" ")))
            append("&state=").append(urlEncode(state))
            append("&code_challenge=").append(urlEncode(challenge.challenge))
            append("&code_challenge_method=").append(challenge.method)
        }
    }

    fun urlEncode(value: String): String = GoogleOAuthPkce.urlEncode(value)
}
