/*
 * Builds the Dropbox authorization URL for a PKCE code flow and reuses the Google Drive helpers
 * for the challenge, the state and URL encoding. buildAuthorizeUrl takes both the challenge and
 * the state as inputs rather than creating them, so a caller makes them first with createChallenge
 * and createState.
 */
package ua.fenvovan.mp.data.sync.dropbox

import ua.fenvovan.mp.data.sync.googledrive.GoogleOAuthPkce
import ua.fenvovan.mp.data.sync.googledrive.GoogleOAuthPkceChallenge

object DropboxOAuthPkce {
    fun createChallenge(): GoogleOAuthPkceChallenge = GoogleOAuthPkce.createChallenge()

    fun createState(): String = GoogleOAuthPkce.createState()

    fun buildAuthorizeUrl(
        config: DropboxOAuthConfig,
        challenge: GoogleOAuthPkceChallenge,
        state: String,
        scopes: List<String> = DropboxOAuthConfig.DEFAULT_SCOPES,
        forceReapprove: Boolean = true,
    ): String {
        // Throws IllegalArgumentException before any URL text is built if appKey or redirectUri is
        // blank.
        require(config.isConfigured) {
            "Dropbox OAuth appKey/redirectUri are not configured. See docs/ops/cloud-provider-setup.md."
        }
        return buildString {
            append(DropboxOAuthConfig.AUTHORIZE_ENDPOINT)
            append("?client_id=").append(urlEncode(config.appKey))
            append("&redirect_uri=").append(urlEncode(config.redirectUri))
            append("&response_type=code")
            // Offline access asks Dropbox to return a refresh token along with the access token.
            append("&token_access_type=offline")
            append("&code_challenge=").append(urlEncode(challenge.challenge))
            // The method value is appended as is, without urlEncode, unlike the other variable
            // parameters.
            append("&code_challenge_method=").append(challenge.method)
            append("&state=").append(urlEncode(state))
            // An empty scopes list still adds the parameter, with an empty value.
            append("&scope=").append(urlEncode(scopes.joinToString(" ")))
            // With false the parameter is left out entirely rather than sent as false.
            if (forceReapprove) append("&force_reapprove=true")
        }
    }

    fun urlEncode(value: String): String = GoogleOAuthPkce.urlEncode(value)
}
