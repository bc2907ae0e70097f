package ua.fenvovan.mp.data.sync.dropbox

/**
 * The OAuth **App key** of the Dropbox app, i.e. the client identifier sent as
 * `client_id` in the authorize URL.
 */
internal object DropboxOAuthAppKey {
    /** Dropbox "App key". */
    const val APP_KEY: String = "YOUR_DROPBOX_APP_KEY"
}
