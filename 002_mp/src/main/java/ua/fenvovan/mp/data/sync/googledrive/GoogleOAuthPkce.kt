package ua.fenvovan.mp.data.sync.googledrive

import kotlin.io.encoding.Base64

/**
 * Helpers for the Google Drive OAuth PKCE Authorization Code flow ("S256").
 * Secure random bytes and SHA-256 come from [secureRandomBytes] / [Sha256].
 */
internal object GoogleOAuthPkce {

    /** A fresh random PKCE verifier and its S256 challenge. */
    fun createChallenge(): GoogleOAuthPkceChallenge {
        // 32 random bytes encode to 43 characters, the shortest verifier PKCE allows.
        val verifier = base64UrlNoPadding(secureRandomBytes(VerifierByteCount))
        // The challenge hashes the verifier's base64url text, not the raw random bytes, so the
        // server can recompute it from the verifier alone.
        val challenge = base64UrlNoPadding(Sha256.digest(verifier.encodeToByteArray()))
        return GoogleOAuthPkceChallenge(verifier = verifier, challenge = challenge)
    }

    /** A fresh random `state` value for the authorize request. */
    fun createState(): String = base64UrlNoPadding(secureRandomBytes(StateByteCount))

    /**
     * Builds the interactive OAuth authorize URL the user opens in a browser.
     */
    fun buildAuthorizeUrl(
        config: GoogleDriveOAuthConfig,
        challenge: GoogleOAuthPkceChallenge,
        state: String,
        scopes: List<String> = listOf("https://www.googleapis.com/auth/drive.file"),
    ): String {
        // Throws IllegalArgumentException before any URL is built.
        require(config.isConfigured) {
            "Google Drive OAuth clientId/redirectUri are not configured. See docs/ops/cloud-provider-setup.md."
        }
        return buildString {
            append("https://accounts.google.com/o/oauth2/v2/auth")
            append("?client_id=").append(urlEncode(config.clientId))
            append("&redirect_uri=").append(urlEncode(config.redirectUri))
            append("&response_type=code")
            // Scopes are space-separated, and each space is encoded as %20.
            append("&scope=").append(urlEncode(scopes.joinToString(separator = " ")))
            append("&state=").append(urlEncode(state))
            append("&code_challenge=").append(urlEncode(challenge.challenge))
            append("&code_challenge_method=").append(challenge.method)
            // Request a refresh token.
            append("&access_type=offline")
            // Forces the consent screen so a refresh token is issued again on later sign-ins.
            append("&prompt=consent")
        }
    }

    /** base64url without padding. */
    fun base64UrlNoPadding(bytes: ByteArray): String =
        Base64.UrlSafe.encode(bytes).trimEnd('=')

    /**
     * Percent-encoding over the UTF-8 bytes: unreserved characters
     * (`A-Z a-z 0-9 - . _ ~`) pass through; everything else (including spaces)
     * is encoded as `%XX` with uppercase hex.
     */
    fun urlEncode(value: String): String {
        val bytes = value.encodeToByteArray()
        val out = StringBuilder(bytes.size * 3)
        for (byte in bytes) {
            val unsigned = byte.toInt() and 0xFF
            // Bytes of 0x80 and above never match an unreserved character, so multi-byte UTF-8 is
            // encoded byte by byte: "é" becomes "%C3%A9".
            val ch = unsigned.toChar()
            if (ch.isUnreservedUriChar()) {
                out.append(ch)
            } else {
                out.append('%')
                out.append(HexDigits[(unsigned shr 4) and 0xF])
                out.append(HexDigits[unsigned and 0xF])
            }
        }
        return out.toString()
    }

    private fun Char.isUnreservedUriChar(): Boolean = this in 'a'..'z' ||
        this in 'A'..'Z' ||
        this in '0'..'9' ||
        this == '-' ||
        this == '_' ||
        this == '.' ||
        this == '~'

    private val HexDigits = "0123456789ABCDEF".toCharArray()

    private const val VerifierByteCount = 32
    private const val StateByteCount = 16
}
