/*
 * Waits on a loopback port chosen by the operating system for a single browser redirect, turns the
 * request path into a full callback URL and answers with a short HTML page. start() binds the
 * socket and launches a daemon thread, so the caller can pass redirectUri to the authorization
 * request right away and then suspend in awaitRedirectUrl. The thread and the awaiting coroutine
 * share a latch and two atomic references. The thread stores the URL, an error or both before it
 * counts down, so the awaiter can read them safely. close() closes the socket so that a blocked
 * accept stops waiting.
 */
package ua.fenvovan.mp.common.port

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Loopback HTTP listener for the desktop Google OAuth flow.
 */
internal class DesktopLoopbackOAuthReceiver(
    private val serverSocket: ServerSocket
) {
    private val latch = CountDownLatch(1)
    private val redirectUrl = AtomicReference<String?>(null)
    private val error = AtomicReference<Exception?>(null)
    private var thread: Thread? = null

    val port: Int get() = serverSocket.localPort

    val redirectUri: String get() = "http://127.0.0.1:$port/"

    fun startAccepting() {
        thread = Thread(
            {
                try {
                    // accept gives up after 180 seconds, the same three minutes as
                    // awaitRedirectUrl; the resulting SocketTimeoutException is stored as the
                    // error.
                    serverSocket.soTimeout = 180_000
                    // Only one connection is accepted, so any later browser request to this port
                    // is not served.
                    serverSocket.accept().use { client ->
                        val reader = BufferedReader(
                            InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)
                        )
                        val requestLine = reader.readLine() ?: error("Empty OAuth callback.")
                        // The request line "GET /?x=1 HTTP/1.1" splits so that index 1 is "/?x=1",
                        // which keeps the query string.
                        val path = requestLine.split(' ').getOrNull(1)
                            ?: error("Malformed OAuth callback.")
                        // Drain remaining request headers.
                        while (reader.readLine()?.isNotEmpty() == true) {
                            Unit
                        }
                        val callbackUrl = "http://127.0.0.1:$port$path"
                        redirectUrl.set(callbackUrl)
                        val body = """<!DOCTYPE html><html><body style="font-family:sans-serif;padding:2rem">
                            |<h2>FenvoVan MP</h2>
                            |<p>Google Drive connected. You can close this window and return to the app.</p>
                            |</body></html>""".trimMargin()
                        OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8).use { writer ->
                            writer.write("HTTP/1.1 200 OK\r\n")
                            writer.write("Content-Type: text/html; charset=UTF-8\r\n")
                            // The length is the UTF-8 byte count, not the character count.
                            writer.write("Content-Length: ${body.encodeToByteArray().size}\r\n")
                            writer.write("Connection: close\r\n\r\n")
                            writer.write(body)
                        }
                    }
                } catch (e: Exception) {
                    // This also catches the IllegalStateException that error() throws for an empty
                    // or malformed request.
                    error.set(e)
                } finally {
                    // The countdown sits in finally so the awaiter is released on success and on
                    // failure alike.
                    latch.countDown()
                }
            },
            "fenvovan-google-oauth-loopback"
        ).apply { isDaemon = true }.also { it.start() }
    }

    suspend fun awaitRedirectUrl(): String = runInterruptible(Dispatchers.IO) {
        if (!latch.await(3, TimeUnit.MINUTES)) {
            error("Timed out waiting for Google Drive authorization.")
        }
        // The error is checked first, so a failure while writing the response wins even when a URL
        // was already captured.
        error.get()?.let { throw it }
        redirectUrl.get() ?: error("Google Drive authorization returned no redirect.")
    }

    fun close() {
        // Closing the socket makes a pending accept throw, and that releases the latch through the
        // finally block.
        runCatching { serverSocket.close() }
        thread?.interrupt()
    }

    companion object {
        fun start(): DesktopLoopbackOAuthReceiver {
            val socket = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
            val receiver = DesktopLoopbackOAuthReceiver(socket)
            receiver.startAccepting()
            return receiver
        }
    }
}
