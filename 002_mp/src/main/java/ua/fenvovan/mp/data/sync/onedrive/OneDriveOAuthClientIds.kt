package ua.fenvovan.mp.data.sync.onedrive

/**
 * Public OneDrive OAuth `client_id` (PKCE, no client secret).
 *
 * Left blank, OneDrive stays unconfigured; see [configuredOneDriveClientId].
 */
object OneDriveOAuthClientIds {
    const val CLIENT_ID: String = ""
}
