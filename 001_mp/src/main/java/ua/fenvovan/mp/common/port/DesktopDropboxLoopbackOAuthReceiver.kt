package ua.fenvovan.mp.common.port

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Loopback OAuth receiver for JVM:
 * bind the redirect port, accept one browser callback, return the full redirect URL.
 */
internal class DesktopDropboxLoopbackOAuthReceiver(
    private val serverSocket: ServerSocket,
    private val redirectUri: String,
) {
    /**
     * The latch is counted down in the thread's finally block, so the waiter wakes on success and
     * on failure alike.
     */
    private val latch = CountDownLatch(1)
    private val redirectUrl = AtomicReference<String?>(null)
    private val error = AtomicReference<Exception?>(null)
    private var thread: Thread? = null

    fun startAccepting() {
        thread = Thread(
            {
                try {
                    // accept gives up after 180000 ms with a SocketTimeoutException, which is
                    // stored as the error.
                    serverSocket.soTimeout = 3 * 60 * 1000
                    serverSocket.accept().use { socket ->
                        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                        val requestLine = reader.readLine() ?: error("Empty OAuth callback.")
                        // A request line such as "GET /?code=abc&state=xyz HTTP/1.1" splits on
                        // spaces, and index 1 yields "/?code=abc&state=xyz". The error() calls
                        // throw IllegalStateException, which is caught and stored.
                        val path = requestLine.split(' ').getOrNull(1) ?: error("Malformed OAuth callback.")
                        // Consume headers until blank line
                        while (true) {
                            val line = reader.readLine() ?: break
                            if (line.isEmpty()) break
                        }
                        val localPort = serverSocket.localPort
                        val fullUrl = "http://127.0.0.1:$localPort$path"
                        // The URL is stored before the response is written. If writing fails, the
                        // recorded error still wins, because awaitRedirectUrl checks the error
                        // first.
                        redirectUrl.set(fullUrl)
                        val body = buildString {
                            append("<!DOCTYPE html><html><body style=\"font-family:sans-serif;padding:2rem\">\n")
                            append("<h2>FenvoVan MP</h2>\n")
                            append("<p>Dropbox connected. You can close this window and return to the app.</p>\n")
                            append("</body></html>")
                        }
                        OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8).use { w ->
                            w.write("HTTP/1.1 200 OK\r\n")
                            w.write("Content-Type: text/html; charset=UTF-8\r\n")
                            // Content-Length counts UTF-8 bytes, not characters.
                            w.write("Content-Length: ${body.encodeToByteArray().size}\r\n")
                            w.write("Connection: close\r\n\r\n")
                            w.write(body)
                        }
                    }
                } catch (e: Exception) {
                    error.set(e)
                } finally {
                    latch.countDown()
                }
            },
            "fenvovan-dropbox-oauth-loopback",
        ).apply { isDaemon = true }
        thread?.start()
    }

    /**
     * runInterruptible lets coroutine cancellation interrupt the blocking latch wait on the IO
     * dispatcher.
     */
    suspend fun awaitRedirectUrl(): String = runInterruptible(
        Dispatchers.IO,
    ) {
        // This wait has its own three-minute limit, separate from the socket timeout.
        val signaled = latch.await(3, TimeUnit.MINUTES)
        if (!signaled) {
            error("Timed out waiting for Dropbox authorization.")
        }
        error.get()?.let { throw it }
        redirectUrl.get() ?: error("Dropbox authorization returned no redirect.")
    }

    fun close() {
        // Closing the socket unblocks a pending accept with a SocketException. Any failure from
        // close itself is ignored.
        runCatching { serverSocket.close() }
        thread?.interrupt()
    }

    companion object {
        fun start(redirectUri: String): DesktopDropboxLoopbackOAuthReceiver {
            val port = URI(redirectUri).port
            if (port > 0) {
                // The socket is bound only to loopback with a backlog of 1. Binding throws if the
                // port is already taken.
                val server = ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))
                return DesktopDropboxLoopbackOAuthReceiver(server, redirectUri).also { it.startAccepting() }
            }
            // URI.port returns -1 when no port is given, which leads here.
            error("Dropbox desktop redirect URI must include a port: $redirectUri")
        }
    }
}
