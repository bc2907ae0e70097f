package ua.fenvovan.mp.data.sync.googledrive

/**
 * A client secret is sent only when present; installed desktop clients have one.
 */
data class GoogleDriveOAuthConfig(
    val clientId: String,
    val redirectUri: String,
    val clientSecret: String? = null,
) {
    /**
     * Both values must be non-blank; either one blank means unconfigured.
     */
    val isConfigured: Boolean
        get() = clientId.isNotBlank() && redirectUri.isNotBlank()
}
