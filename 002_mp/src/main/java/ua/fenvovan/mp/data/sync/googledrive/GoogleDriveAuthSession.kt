/*
 * Obtains authorization tokens, optionally interactively; clearing the local session does nothing
 * by default.
 */
package ua.fenvovan.mp.data.sync.googledrive

interface GoogleDriveAuthSession {
    suspend fun authorize(interactive: Boolean): GoogleDriveAuthTokens?

    suspend fun clearLocalSession() {}
}
