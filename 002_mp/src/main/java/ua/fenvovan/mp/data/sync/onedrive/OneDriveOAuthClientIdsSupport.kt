package ua.fenvovan.mp.data.sync.onedrive

/**
 * Returns the trimmed OneDrive client id, failing loudly when it is blank.
 */
fun configuredOneDriveClientId(value: String): String {
    // Trimmed first, so a whitespace-only value counts as missing and check throws
    // IllegalStateException.
    val clientId = value.trim()
    check(clientId.isNotEmpty()) {
        "OneDrive OAuth client ID is not configured. Paste the Azure Application (client) ID " +
            "into config/onedrive-oauth.properties and rebuild " +
            "(see docs/ops/onedrive-console-values.md)."
    }
    return clientId
}
