/*
 * Gets Google Drive OAuth tokens for the desktop app. It first tries a stored refresh token and
 * falls back to a browser-based PKCE sign-in. authorize reads the refresh token from
 * secureTokenStorage. When it is absent or rejected, authorizeInteractively starts a loopback
 * receiver, opens the authorization URL in a browser and hands the redirect back to
 * GoogleDrivePkceAuthSession. A non-interactive call never opens a browser; it throws instead.
 */
package ua.fenvovan.mp.common.port

import java.awt.Desktop
import java.io.IOException
import java.net.URI
import kotlin.coroutines.cancellation.CancellationException
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport
import ua.fenvovan.mp.data.sync.googledrive.GoogleDriveAuthSession
import ua.fenvovan.mp.data.sync.googledrive.GoogleDriveAuthTokens
import ua.fenvovan.mp.data.sync.googledrive.GoogleDriveOAuthConfig
import ua.fenvovan.mp.data.sync.googledrive.GoogleDrivePkceAuthSession
import ua.fenvovan.mp.data.sync.googledrive.GoogleOAuthTokenApi
import ua.fenvovan.mp.data.sync.googledrive.configuredOAuthClientId

class DesktopGoogleDriveAuthSession(
    private val http: CloudHttpTransport,
    private val secureTokenStorage: SecureTokenStorage,
    private val clientIdProvider: () -> String = DesktopCloudStandIn.clientId {
        configuredOAuthClientId(
            "YOUR_DESKTOP_OAUTH_CLIENT_ID.apps.googleusercontent.com",
            "Desktop",
        )
    },
) : GoogleDriveAuthSession {
    private val tokenApi = GoogleOAuthTokenApi(http)

    override suspend fun authorize(interactive: Boolean): GoogleDriveAuthTokens {
        val clientId = clientIdProvider()
        // The trimmed secret must be non-empty; otherwise authorize throws before the token is
        // read or any request is made.
        val clientSecret = configuredClientSecret()
        val refreshToken = secureTokenStorage.read("google_drive.refresh_token")
        // A null or blank stored token counts as absent.
        if (refreshToken.isNullOrBlank()) {
            if (!interactive) {
                error("Google Drive authorization requires user interaction.")
            }
            return authorizeInteractively(clientId, clientSecret)
        }

        // The refresh path uses a fixed loopback URI and starts no receiver; only interactive
        // sign-in uses the receiver's redirectUri.
        val refreshConfig = GoogleDriveOAuthConfig(clientId, "http://127.0.0.1/", clientSecret)
        return try {
            tokenApi.refreshAccessToken(refreshConfig, refreshToken)
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            throw error
        } catch (error: Exception) {
            // A rejected refresh token is dropped and the user signs in again.
            if (!interactive) throw error
            secureTokenStorage.delete("google_drive.refresh_token")
            authorizeInteractively(clientId, clientSecret)
        }
    }

    private fun configuredClientSecret(): String =
        DesktopCloudStandIn.clientSecret(DesktopGoogleDriveOAuthSecret.CLIENT_SECRET).trim().ifEmpty {
            error(
                "Google Drive Desktop OAuth client secret is not configured. " +
                    "Put desktopClientSecret into config/google-drive-oauth.local.properties " +
                    "and rebuild (see docs/ops/google-drive-console-values.md).",
            )
        }

    private suspend fun authorizeInteractively(clientId: String, clientSecret: String): GoogleDriveAuthTokens {
        // The receiver starts before the config is built because its redirectUri goes into that
        // config.
        val receiver = DesktopLoopbackOAuthReceiver.start()
        return try {
            val config = GoogleDriveOAuthConfig(
                clientId = clientId,
                redirectUri = receiver.redirectUri,
                clientSecret = clientSecret,
            )
            GoogleDrivePkceAuthSession(
                config = config,
                http = http,
                secureTokenStorage = secureTokenStorage,
            ) { authUrl ->
                openBrowser(DesktopCloudStandIn.url(authUrl))
                // Suspends until the browser reaches the receiver, then returns the redirect URL
                // to the PKCE session.
                receiver.awaitRedirectUrl()
            }.authorize(true)
        } finally {
            // Closes the receiver on success, failure or cancellation.
            receiver.close()
        }
    }

    private fun openBrowser(url: String) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
            return
        }

        // Used when java.awt.Desktop cannot browse: "Mac OS X" picks open, "Windows 10" picks
        // rundll32, and anything else picks xdg-open.
        val os = System.getProperty("os.name").lowercase()
        val command = when {
            os.contains("mac") ->
                arrayOf("open", url)
            os.contains("win") ->
                arrayOf("rundll32", "url.dll,FileProtocolHandler", url)
            else ->
                arrayOf("xdg-open", url)
        }
        // The launcher process is started and not waited on.
        ProcessBuilder(*command).start()
    }

    override suspend fun clearLocalSession() {
        super.clearLocalSession()
    }
}
