package ua.fenvovan.mp.common.port

/**
 * Empty by default; sign-in then stops with a configuration error.
 */
internal object DesktopGoogleDriveOAuthSecret {
    /**
     * Client secret for the Google OAuth "Desktop app" flow; empty when not configured.
     */
    const val CLIENT_SECRET: String = ""
}
