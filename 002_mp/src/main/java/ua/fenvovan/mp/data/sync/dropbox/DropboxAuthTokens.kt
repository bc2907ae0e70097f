/*
 * Token bundle where only the access token is required; the other fields default to null.
 */
package ua.fenvovan.mp.data.sync.dropbox

data class DropboxAuthTokens(
    val accessToken: String,
    val refreshToken: String? = null,
    val accountLabel: String? = null,
    val expiresAtEpochMs: Long? = null,
)
