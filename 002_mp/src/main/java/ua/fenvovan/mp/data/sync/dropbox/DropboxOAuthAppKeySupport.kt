package ua.fenvovan.mp.data.sync.dropbox

/**
 * Returns the trimmed Dropbox OAuth **App key**; throws if it is blank.
 */
internal fun configuredDropboxAppKey(value: String): String {
    val key = value.trim()
    // Trimming first makes a whitespace-only key fail too, and the trimmed key is returned.
    check(key.isNotEmpty()) {
        "Dropbox app key is not configured. " +
            "Paste the app key from the Dropbox App Console into config/dropbox-oauth.properties " +
            "and rebuild (see docs/ops/dropbox-console-values.md)."
    }
    return key
}
