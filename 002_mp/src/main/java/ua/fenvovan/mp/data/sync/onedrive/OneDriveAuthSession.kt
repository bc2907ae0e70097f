package ua.fenvovan.mp.data.sync.onedrive

/**
 * Signs in to OneDrive; clearLocalSession does nothing unless overridden.
 */
interface OneDriveAuthSession {
    suspend fun authorize(interactive: Boolean): OneDriveAuthTokens

    suspend fun clearLocalSession() {}
}
