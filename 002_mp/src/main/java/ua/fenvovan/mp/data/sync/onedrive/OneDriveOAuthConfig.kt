/*
 * Holds the OneDrive OAuth client id and redirect URI, together with the Microsoft identity and
 * Graph endpoints, the default scopes and the per-platform redirect defaults that sign-in requests
 * are built from.
 */
package ua.fenvovan.mp.data.sync.onedrive

data class OneDriveOAuthConfig(
    val clientId: String,
    val redirectUri: String
) {
    /**
     * Both values must be non-blank, or OneDriveOAuthPkce.buildAuthorizeUrl rejects the config.
     */
    val isConfigured: Boolean
        get() = clientId.isNotBlank() && redirectUri.isNotBlank()

    companion object {
        // These endpoints use the consumers tenant, which serves personal Microsoft accounts.
        const val AUTHORIZE_ENDPOINT = "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize"
        const val TOKEN_ENDPOINT = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token"
        const val GRAPH_ME_ENDPOINT = "https://graph.microsoft.com/v1.0/me"
        const val GRAPH_DRIVE_ROOT = "https://graph.microsoft.com/v1.0/me/drive/root"

        // Delegated scopes requested when no explicit list is given.
        val DEFAULT_SCOPES: List<String> = listOf(
            "offline_access",
            "User.Read",
            "Files.ReadWrite"
        )

        // Default redirect targets per platform.
        const val DEFAULT_MOBILE_REDIRECT_URI = "ua.fenvovan.mp://onedrive-oauth2redirect"
        const val DEFAULT_DESKTOP_REDIRECT_URI = "http://127.0.0.1:17494/"
        const val DEFAULT_WASM_REDIRECT_PATH = "/onedrive-oauth2redirect"
    }
}
