/*
 * Holds the Dropbox OAuth client settings together with fixed endpoints, default scopes and
 * per-platform redirect values that the authorization flow reads from the companion object.
 * appSecret is optional and defaults to null.
 */
package ua.fenvovan.mp.data.sync.dropbox

data class DropboxOAuthConfig(
    val appKey: String,
    val redirectUri: String,
    val appSecret: String? = null,
) {
    /**
     * Whitespace-only values count as unset. appSecret is not checked, so a config without a
     * secret still counts as configured.
     */
    val isConfigured: Boolean
        get() = appKey.isNotBlank() && redirectUri.isNotBlank()

    companion object {
        const val AUTHORIZE_ENDPOINT: String = "https://www.dropbox.com/oauth2/authorize"
        const val TOKEN_ENDPOINT: String = "https://api.dropboxapi.com/oauth2/token"
        const val ACCOUNT_ENDPOINT: String = "https://api.dropboxapi.com/2/users/get_current_account"

        // buildAuthorizeUrl joins these with spaces into the scope parameter unless a caller
        // passes its own list.
        val DEFAULT_SCOPES: List<String> = listOf(
            "account_info.read",
            "files.metadata.read",
            "files.metadata.write",
            "files.content.read",
            "files.content.write",
        )

        const val DEFAULT_MOBILE_REDIRECT_URI: String = "ua.fenvovan.mp://dropbox-oauth2redirect"
        const val DEFAULT_DESKTOP_REDIRECT_URI: String = "http://127.0.0.1:17493/"
        const val DEFAULT_WASM_REDIRECT_PATH: String = "/dropbox-oauth2redirect"
    }
}
