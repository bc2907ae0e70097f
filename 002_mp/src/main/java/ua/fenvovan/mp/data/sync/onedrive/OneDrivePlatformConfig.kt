package ua.fenvovan.mp.data.sync.onedrive

object OneDrivePlatformConfig {
    /** URL scheme of the mobile OAuth redirect. */
    const val MOBILE_URL_SCHEME: String = "ua.fenvovan.mp"
    /**
     * Host part that goes with MOBILE_URL_SCHEME in the mobile redirect.
     */
    const val MOBILE_URL_HOST: String = "onedrive-oauth2redirect"
}
