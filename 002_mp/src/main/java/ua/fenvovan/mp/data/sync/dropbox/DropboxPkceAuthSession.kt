/*
 * Obtains Dropbox tokens either by refreshing with a stored refresh token or through an
 * interactive PKCE browser flow. authorize first checks the configuration, then either reads the
 * refresh token from secure storage and calls the token API, or runs authorizeInteractively. The
 * interactive path saves the verifier and state in DropboxOAuthPending before opening the browser.
 * That way a redirect that arrives before this session resumes can still be completed from storage
 * through takeAlreadyReceivedRedirectUrl. The code exchange itself is handed to
 * DropboxOAuthPending.finishAuthorization.
 */
package ua.fenvovan.mp.data.sync.dropbox

import java.util.concurrent.CancellationException

import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.SecureTokenStorage
import ua.fenvovan.mp.common.port.stub.NoOpLogger
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport

/**
 * Interactive PKCE session for Dropbox.
 * Platform shells supply [openAuthorizationUrl] (browser + wait for redirect URL).
 */
class DropboxPkceAuthSession(
    private val config: DropboxOAuthConfig,
    private val http: CloudHttpTransport,
    private val secureTokenStorage: SecureTokenStorage,
    /**
     * Platform starts browser, awaits redirect, returns the **full redirect URL**
     * (including its `code` and `state` query parameters). Throws
     * [kotlinx.coroutines.CancellationException] when the wait is cancelled.
     */
    private val openAuthorizationUrl: suspend (authorizeUrl: String) -> String,
    private val logger: Logger = NoOpLogger,
    /**
     * If a Dropbox consent redirect already arrived before this runs,
     * return its full URL so we skip a second browser. Default: `{ null }`.
     */
    private val takeAlreadyReceivedRedirectUrl: () -> String? = { null },
) : DropboxAuthSession {
    private val tokenApi = DropboxOAuthTokenApi(http)

    // Non-interactive calls never open a browser: a missing refresh token throws
    // IllegalStateException through error, so the caller must retry with interactive set to true.
    override suspend fun authorize(interactive: Boolean): DropboxAuthTokens? {
        check(config.isConfigured) {
            "Dropbox OAuth is not configured (missing app key / redirect URI). " +
                "See docs/ops/cloud-provider-setup.md."
        }
        if (interactive) {
            return authorizeInteractively()
        }
        // A blank stored token counts as absent, so it falls through to error instead of being
        // used for a refresh.
        val refresh = secureTokenStorage.read("dropbox.refresh_token")
            ?.takeIf(String::isNotBlank)
            ?: error("Dropbox authorization requires user interaction.")
        logger.log("Dropbox authorize: refreshing access token")
        return tokenApi.refreshAccessToken(config, refresh)
    }

    override suspend fun clearLocalSession() {
        DropboxOAuthPending.clear(secureTokenStorage)
    }

    private suspend fun authorizeInteractively(): DropboxAuthTokens? {
        // An early redirect is used only when a pending PKCE record exists; its state and verifier
        // are read from storage because this call has not created its own yet.
        val early = takeAlreadyReceivedRedirectUrl()
        if (early != null) {
            val pkceSession = DropboxOAuthPending.read(secureTokenStorage)
            if (pkceSession != null) {
                logger.log("Dropbox authorize: completing with already-received redirect")
                return DropboxOAuthPending.finishAuthorization(
                    redirectUrl = early,
                    expectedState = pkceSession.state,
                    codeVerifier = pkceSession.verifier,
                    config = config,
                    http = http,
                    secureTokenStorage = secureTokenStorage,
                )
            }
            logger.log("Dropbox authorize: ignoring orphan redirect (no pending PKCE)")
        }
        // The verifier and state are saved before the browser opens, so a redirect delivered to a
        // later session can still be finished from the stored record.
        val challenge = DropboxOAuthPkce.createChallenge()
        val state = DropboxOAuthPkce.createState()
        DropboxOAuthPending.save(secureTokenStorage, verifier = challenge.verifier, state = state)
        val url = DropboxOAuthPkce.buildAuthorizeUrl(config, challenge, state)
        logger.log(
            "Dropbox authorize: opening browser (redirectUri=${config.redirectUri}, " +
                "appKeyConfigured=${config.appKey.isNotBlank()})",
        )
        val redirectUrl = try {
            openAuthorizationUrl(url)
        } catch (cancel: CancellationException) {
            logger.log("Dropbox authorize: browser wait cancelled")
            throw cancel
        } catch (error: Exception) {
            // Clear pending PKCE state before rethrowing.
            DropboxOAuthPending.clear(secureTokenStorage)
            logger.log("Dropbox authorize: failed to open / await browser: ${error.message.orEmpty()}")
            throw error
        }
        // Only whether code= or error= is present gets logged, which keeps the authorization code
        // itself out of the logs.
        logger.log(
            "Dropbox authorize: redirect received (hasCode=${redirectUrl.contains("code=")}, " +
                "hasError=${redirectUrl.contains("error=")})",
        )
        return try {
            DropboxOAuthPending.finishAuthorization(
                redirectUrl = redirectUrl,
                expectedState = state,
                codeVerifier = challenge.verifier,
                config = config,
                http = http,
                secureTokenStorage = secureTokenStorage,
            ).also {
                logger.log("Dropbox authorize: token exchange succeeded")
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Exception) {
            logger.log("Dropbox authorize: token exchange failed: ${error::class.simpleName}: ${error.message.orEmpty()}")
            throw error
        }
    }
}
