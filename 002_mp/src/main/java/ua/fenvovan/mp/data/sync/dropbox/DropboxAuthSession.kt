/*
 * Contract for getting tokens, interactively or not; clearLocalSession does nothing unless
 * overridden.
 */
package ua.fenvovan.mp.data.sync.dropbox

interface DropboxAuthSession {
    suspend fun authorize(interactive: Boolean): DropboxAuthTokens?
    suspend fun clearLocalSession() {}
}
