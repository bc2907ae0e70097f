/*
 * Runs the OneDrive PKCE sign-in on desktop by starting a loopback receiver and then handing
 * control to OneDrivePkceAuthSession. That session's authorize-URL callback opens the system
 * browser and suspends until the receiver has captured the redirect. The receiver is closed in
 * finally, whether authorize returns or throws.
 */
package ua.fenvovan.mp.common.port

import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport
import ua.fenvovan.mp.data.sync.onedrive.OneDriveAuthSession
import ua.fenvovan.mp.data.sync.onedrive.OneDriveAuthTokens
import ua.fenvovan.mp.data.sync.onedrive.OneDriveOAuthConfig
import ua.fenvovan.mp.data.sync.onedrive.OneDrivePkceAuthSession
import ua.fenvovan.mp.data.sync.onedrive.configuredOneDriveClientId
import java.awt.Desktop
import java.net.URI

/** OneDrive PKCE auth that receives the redirect on a loopback listener at 127.0.0.1. */
class DesktopOneDriveAuthSession(
    private val http: CloudHttpTransport,
    private val secureTokenStorage: SecureTokenStorage,
    private val clientIdProvider: () -> String = DesktopCloudStandIn.clientId { configuredOneDriveClientId("") },
    private val redirectUri: String = "http://127.0.0.1:17494/",
) : OneDriveAuthSession {
    override suspend fun authorize(interactive: Boolean): OneDriveAuthTokens {
        val clientId = clientIdProvider()
        val config = OneDriveOAuthConfig(clientId, redirectUri)
        // The listener is bound before the browser opens, so the port is already accepting when
        // the redirect arrives. start throws if redirectUri has no port.
        val receiver = DesktopOneDriveLoopbackOAuthReceiver.start(redirectUri)
        try {
            val pkce = OneDrivePkceAuthSession(
                config = config,
                http = http,
                secureTokenStorage = secureTokenStorage,
                openAuthorizationUrl = { authorizeUrl ->
                    openBrowser(DesktopCloudStandIn.url(authorizeUrl))
                    receiver.awaitRedirectUrl()
                },
            )
            // The redirect URL is awaited only inside openAuthorizationUrl, so the receiver is
            // used only when the PKCE session asks for interactive browser sign-in.
            return pkce.authorize(interactive)
        } finally {
            receiver.close()
        }
    }

    private fun openBrowser(url: String) {
        // Uses AWT browsing when it is supported, and otherwise falls back to a platform launcher
        // command.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
            return
        }
        // Matches on the lowercased os.name. "Mac OS X" gives open, "Windows 11" gives rundll32,
        // and anything else gives xdg-open.
        val os = System.getProperty("os.name").lowercase()
        val command = when {
            os.contains("mac") -> arrayOf("open", url)
            os.contains("win") -> arrayOf("rundll32", "url.dll,FileProtocolHandler", url)
            else -> arrayOf("xdg-open", url)
        }
        // The launcher process is started and not waited for.
        ProcessBuilder(*command).start()
    }
}
