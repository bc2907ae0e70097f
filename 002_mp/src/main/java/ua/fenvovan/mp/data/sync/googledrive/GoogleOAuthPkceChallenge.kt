package ua.fenvovan.mp.data.sync.googledrive

/** A PKCE verifier and its challenge. */
data class GoogleOAuthPkceChallenge(
    val verifier: String,
    val challenge: String,
    val method: String = "S256",
)
