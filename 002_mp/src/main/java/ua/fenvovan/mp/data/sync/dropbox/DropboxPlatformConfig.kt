package ua.fenvovan.mp.data.sync.dropbox

/**
 * Custom URL scheme and host for the mobile OAuth redirect.
 */
object DropboxPlatformConfig {
    /**
     * Scheme of the mobile OAuth redirect, used together with MOBILE_URL_HOST.
     */
    const val MOBILE_URL_SCHEME: String = "ua.fenvovan.mp"
    const val MOBILE_URL_HOST: String = "dropbox-oauth2redirect"
}
