/*
 * Accepts one HTTP request on a loopback ServerSocket from a daemon thread, rebuilds the redirect
 * URL from its request target and replies with a short confirmation page. The URL or the failure
 * reaches a suspending waiter through a latch and two atomic references. Callers use start, then
 * awaitRedirectUrl, then close.
 */
package ua.fenvovan.mp.common.port

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class DesktopOneDriveLoopbackOAuthReceiver(
    private val serverSocket: ServerSocket,
) {
    /**
     * Counted down once in finally, on success or failure, so the waiter always wakes.
     */
    private val latch = CountDownLatch(1)
    private val redirectUrl = AtomicReference<String>()
    private val error = AtomicReference<Exception>()
    private var thread: Thread? = null

    fun startAccepting() {
        thread = Thread({
            try {
                // accept throws SocketTimeoutException after 180 seconds, and that exception is
                // recorded as the error.
                serverSocket.soTimeout = 180_000
                serverSocket.accept().use { socket ->
                    val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                    val requestLine = reader.readLine() ?: error("Empty OAuth callback.")
                    // For "GET /?code=abc&state=xyz HTTP/1.1", splitting on spaces gives
                    // "/?code=abc&state=xyz" at index 1.
                    val path = requestLine.split(' ').getOrNull(1) ?: error("Malformed OAuth callback.")
                    // Skip the remaining request headers.
                    while (reader.readLine()?.isNotEmpty() == true) Unit
                    val port = serverSocket.localPort
                    redirectUrl.set("http://127.0.0.1:$port$path")

                    val body = """
                        <!DOCTYPE html><html><body style="font-family:sans-serif;padding:2rem">
                        <h2>FenvoVan MP</h2>
                        <p>OneDrive connected. You can close this window and return to the app.</p>
                        </body></html>
                    """.trimIndent()
                    socket.getOutputStream().writer(StandardCharsets.UTF_8).use { writer ->
                        writer.write("HTTP/1.1 200 OK\r\n")
                        writer.write("Content-Type: text/html; charset=UTF-8\r\n")
                        // Counts UTF-8 bytes rather than characters, to match what the writer
                        // emits.
                        writer.write("Content-Length: ${body.encodeToByteArray().size}\r\n")
                        writer.write("Connection: close\r\n\r\n")
                        writer.write(body)
                    }
                }
            } catch (cancelled: Exception) {
                // Any failure is stored for awaitRedirectUrl to rethrow, including the
                // SocketException raised when close shuts the socket during accept.
                error.set(cancelled)
            } finally {
                latch.countDown()
            }
        }, "fenvovan-onedrive-oauth-loopback").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Blocks on an IO thread, and coroutine cancellation interrupts the wait.
     */
    suspend fun awaitRedirectUrl(): String = runInterruptible(Dispatchers.IO) {
        if (!latch.await(3, TimeUnit.MINUTES)) {
            error("Timed out waiting for OneDrive authorization.")
        }
        // A recorded failure takes precedence over any URL.
        error.get()?.let { throw it }
        redirectUrl.get() ?: error("OneDrive authorization returned no redirect.")
    }

    fun close() {
        // Closing the socket unblocks a pending accept, and failures from the close itself are
        // ignored.
        runCatching { serverSocket.close() }
        thread?.interrupt()
    }

    companion object {
        fun start(redirectUri: String): DesktopOneDriveLoopbackOAuthReceiver {
            val uri = URI(redirectUri)
            // URI.port is -1 when the URI has no port, so that case is rejected.
            val port = uri.port.takeIf { it > 0 }
                ?: error("OneDrive desktop redirect URI must include a port: $redirectUri")
            val socket = ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))
            return DesktopOneDriveLoopbackOAuthReceiver(socket).apply { startAccepting() }
        }
    }
}
