/*
 * Runs Dropbox PKCE authorization on a desktop JVM: it binds a loopback receiver on the redirect
 * port, then hands a DropboxPkceAuthSession a callback that opens the system browser and suspends
 * until the redirect arrives. The receiver is closed whether authorization succeeds, fails or is
 * cancelled.
 */
package ua.fenvovan.mp.common.port

import java.awt.Desktop
import java.net.URI
import ua.fenvovan.mp.data.sync.dropbox.DropboxAuthSession
import ua.fenvovan.mp.data.sync.dropbox.DropboxAuthTokens
import ua.fenvovan.mp.data.sync.dropbox.DropboxOAuthConfig
import ua.fenvovan.mp.data.sync.dropbox.DropboxPkceAuthSession
import ua.fenvovan.mp.data.sync.dropbox.configuredDropboxAppKey
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport

class DesktopDropboxAuthSession(
    private val http: CloudHttpTransport,
    private val secureTokenStorage: SecureTokenStorage,
    private val appKeyProvider: () -> String = DesktopCloudStandIn.clientId { configuredDropboxAppKey("YOUR_DROPBOX_APP_KEY") },
    private val redirectUri: String = "http://127.0.0.1:17493/",
) : DropboxAuthSession {

    override suspend fun authorize(interactive: Boolean): DropboxAuthTokens? {
        val appKey = appKeyProvider()
        val config = DropboxOAuthConfig(appKey = appKey, redirectUri = redirectUri)
        // The receiver is bound before the PKCE flow starts, so the port is already listening when
        // the browser redirects. start throws if the URI has no explicit port; the default uses
        // 17493.
        val callbackReceiver = DesktopDropboxLoopbackOAuthReceiver.start(redirectUri)
        try {
            val pkce = DropboxPkceAuthSession(
                config = config,
                http = http,
                secureTokenStorage = secureTokenStorage,
                openAuthorizationUrl = { url ->
                    openBrowser(DesktopCloudStandIn.url(url))
                    callbackReceiver.awaitRedirectUrl()
                },
            )
            return pkce.authorize(interactive)
        } finally {
            // Closing the socket and interrupting the accept thread frees the port, so a later
            // authorize call can bind it again.
            callbackReceiver.close()
        }
    }

    private fun openBrowser(url: String) {
        // The fallback below covers JVMs where java.awt.Desktop cannot browse, such as headless
        // ones. It picks a launcher command from the os.name property.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        } else {
            val os = System.getProperty("os.name").lowercase()
            val command = when {
                os.contains("mac") -> arrayOf("open", url)
                os.contains("win") -> arrayOf("rundll32", "url.dll,FileProtocolHandler", url)
                else -> arrayOf("xdg-open", url)
            }
            // The launched process is not awaited. If the command cannot be started, the
            // IOException propagates out of authorize.
            ProcessBuilder(*command).start()
        }
    }
}
