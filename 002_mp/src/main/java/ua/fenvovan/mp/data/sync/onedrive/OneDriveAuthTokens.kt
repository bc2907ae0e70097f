package ua.fenvovan.mp.data.sync.onedrive

/**
 * Tokens returned by a OneDrive authorization session.
 */
data class OneDriveAuthTokens(
    val accessToken: String,
    val refreshToken: String? = null,
    val accountLabel: String? = null,
    val expiresAtEpochMs: Long? = null,
)
