package ua.fenvovan.mp.data.sync.googledrive

/**
 * Returns the trimmed Google OAuth client id for [platform], failing loudly when it is blank or
 * still the "YOUR_…" placeholder.
 */
fun configuredOAuthClientId(value: String, platform: String): String {
    val clientId = value.trim()
    check(clientId.isNotEmpty() && !clientId.startsWith("YOUR_")) {
        "Google Drive $platform OAuth client ID is not configured. " +
            "Put it into config/google-drive-oauth.local.properties and rebuild " +
            "(see docs/ops/google-drive-console-values.md)."
    }
    return clientId
}
