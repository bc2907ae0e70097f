package ua.fenvovan.mp.data.sync.googledrive

/**
 * Tokens returned by a Google authorization session.
 */
data class GoogleDriveAuthTokens(
    val accessToken: String,
    val refreshToken: String? = null,
    val accountLabel: String? = null,
    val expiresAtEpochMs: Long? = null,
)
