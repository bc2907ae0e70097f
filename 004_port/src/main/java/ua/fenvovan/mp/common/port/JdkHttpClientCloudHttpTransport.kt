package ua.fenvovan.mp.common.port

import androidx.compose.runtime.internal.StabilityInferred
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpResponse
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport

/**
 * JVM [CloudHttpTransport] backed by the JDK [java.net.http.HttpClient].
 *
 * The response body is received as an `InputStream`, so streaming callers can consume it
 * chunk by chunk instead of buffering the whole body in memory.
 *
 * ## Threading
 *
 * Every socket call runs on [dispatcher].
 *
 * ## Timeouts
 *
 *  - [connectTimeout]: cap on establishing the connection.
 *  - Request timeout ([HttpRequest.Builder.timeout]): [readIdleTimeout] plus one second for
 *    every [MIN_UPLOAD_BYTES_PER_SECOND] bytes of request body.
 *  - Body-read idle timeout ([readIdleTimeout]): [IdleTimeoutInputStream] wraps the body and a
 *    1-second watchdog ticker closes the stream if no byte arrives within [readIdleTimeout],
 *    so a stalled read fails with `IOException`.
 *
 * ## Restricted headers
 *
 * The JDK client refuses `content-length`, `host`, `connection`, `upgrade`, and `expect`.
 * [send] drops them from the request headers.
 */
@StabilityInferred(parameters = 0)
class JdkHttpClientCloudHttpTransport(
    private val dispatcher: CoroutineDispatcher,
    private val connectTimeout: Duration = Duration.ofSeconds(30),
    /** Max gap between bytes to wait on a response body. */
    private val readIdleTimeout: Duration = Duration.ofSeconds(60),
) : CloudHttpTransport {

    /**
     * Shared client, built lazily on first use.
     */
    private val client: HttpClient by lazy {
        HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(connectTimeout)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
    }

    /**
     * Client for requests with a body (uploads): redirects are not followed, because Google's
     * resumable upload answers each chunk with a 308 that the caller reads itself.
     */
    private val uploadClient: HttpClient by lazy {
        HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(connectTimeout)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()
    }

    override suspend fun execute(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): CloudHttpResponse = withContext(dispatcher) {
        send(method, url, headers, body) { statusCode, responseHeaders, stream ->
            CloudHttpResponse(
                statusCode = statusCode,
                body = stream.readBytes(),
                headers = responseHeaders,
            )
        }
    }

    override suspend fun executeStreaming(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        onBodyChunk: suspend (ByteArray) -> Unit,
    ): CloudHttpResponse = withContext(dispatcher) {
        send(method, url, headers, body) { statusCode, responseHeaders, stream ->
            if (statusCode !in 200..299) {
                // Non-success: return the error body in memory as usual.
                return@send CloudHttpResponse(
                    statusCode = statusCode,
                    body = stream.readBytes(),
                    headers = responseHeaders,
                )
            }
            val buffer = ByteArray(1 shl 20) // 1 MiB read chunks
            // Returns 0 rather than -1 at end of stream, so an empty body delivers no chunk.
            var read = stream.readNBytes(buffer, 0, buffer.size)
            while (read > 0) {
                // The buffer is reused for the next read, so each chunk is handed over as a
                // separate copy.
                onBodyChunk(buffer.copyOf(read)) // caller gets an owned array per chunk
                // readNBytes blocks until the buffer is full or the stream ends, so a short read
                // means end of stream and no further read is issued. A body of exactly 2 MiB gives
                // two full chunks and then one read returning 0.
                if (read < buffer.size) break
                read = stream.readNBytes(buffer, 0, buffer.size)
            }
            // On success the data has already gone through onBodyChunk, so the returned body is
            // always empty.
            CloudHttpResponse(statusCode = statusCode, body = ByteArray(0), headers = responseHeaders)
        }
    }

    /**
     * Shared request machinery: build + send the request, wrap the response body in the
     * idle-timeout watchdog, and let [block] consume it. Everything that needs the raw
     * response (status + headers + streamed body) happens here; the caller decides buffering.
     */
    private suspend fun <T> send(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        block: suspend (
            statusCode: Int,
            responseHeaders: Map<String, String>,
            body: InputStream,
        ) -> T,
    ): T {
        val builder = HttpRequest.newBuilder(URI(DesktopCloudStandIn.url(url)))
            .method(
                method.uppercase(Locale.ROOT),
                body?.let { HttpRequest.BodyPublishers.ofByteArray(it) } ?: HttpRequest.BodyPublishers.noBody(),
            )
            .timeout(timeoutForUpload(body?.size ?: 0)) // covers the full exchange
        headers.forEach { (key, value) ->
            if (key.lowercase(Locale.ROOT) !in RESTRICTED_HEADERS) {
                builder.header(key, value)
            }
        }
        // client.send blocks until the response headers arrive. Callers reach it on dispatcher
        // through withContext.
        val request = builder.build()
        // The response body is an InputStream so it is not buffered in memory here.
        val response: HttpResponse<InputStream> = (if (body != null) uploadClient else client).send(
            request,
            HttpResponse.BodyHandlers.ofInputStream(),
        )
        val responseHeaders = buildMap<String, String> {
            for ((key, values) in response.headers().map()) {
                // Names starting with ":" are skipped.
                if (key.startsWith(":")) continue
                // Repeated headers are joined with commas into one value. Headers with no values
                // are dropped.
                if (values.isNotEmpty()) put(key, values.joinToString(","))
            }
        }
        // use closes the stream, and with it stops the watchdog, even when block throws. The idle
        // clock starts once headers have arrived. Time before that falls under the request
        // timeout.
        return IdleTimeoutInputStream(response.body(), readIdleTimeout).use { stream ->
            block(response.statusCode(), responseHeaders, stream)
        }
    }

    /**
     * Timeout for the whole request (send + wait): [readIdleTimeout] plus one second for every
     * [MIN_UPLOAD_BYTES_PER_SECOND] bytes of [bodyBytes].
     */
    private fun timeoutForUpload(bodyBytes: Int): Duration =
        readIdleTimeout.plusSeconds(bodyBytes / MIN_UPLOAD_BYTES_PER_SECOND)

    /**
     * Enforces a maximum gap between bytes on [delegate]: once no byte has arrived for
     * [idleNanos], the shared daemon [WATCHDOG] ticker closes the underlying stream, and the
     * blocked read surfaces an `IOException`.
     */
    private class IdleTimeoutInputStream(
        private val delegate: InputStream,
        idleTimeout: Duration,
    ) : InputStream() {
        private val idleNanos = idleTimeout.toNanos()
        @Volatile private var lastProgressNanos = System.nanoTime()
        @Volatile private var timedOut = false
        /** True only while a read on [delegate] is in flight; time spent outside reads is not idle. */
        @Volatile private var reading = false
        private val watchdog = WATCHDOG.scheduleWithFixedDelay(
            ::checkIdle,
            WATCHDOG_PERIOD_MILLIS,
            WATCHDOG_PERIOD_MILLIS,
            TimeUnit.MILLISECONDS,
        )

        private fun checkIdle() {
            // Detection may lag by up to one tick. With 60 s idle and 1 s ticks, a stall is
            // reported between 60 and 61 s.
            if (reading && System.nanoTime() - lastProgressNanos >= idleNanos) {
                // Set before closing, so a read that fails because of that close sees the flag and
                // reports a timeout.
                timedOut = true
                watchdog.cancel(false)
                // A failing close is ignored, because timedOut is already set.
                runCatching { delegate.close() } // unblocks the in-flight read
            }
        }

        override fun read(): Int = guarded { delegate.read() }
        override fun read(b: ByteArray, off: Int, len: Int): Int = guarded { delegate.read(b, off, len) }
        override fun available(): Int = delegate.available()

        // Without this cancel, every stream would keep a task ticking on the shared executor.
        override fun close() {
            watchdog.cancel(false)
            delegate.close()
        }

        private inline fun guarded(read: () -> Int): Int {
            lastProgressNanos = System.nanoTime()
            reading = true
            val n = try {
                read()
            } catch (e: IOException) {
                if (timedOut) {
                    throw IOException("Read timed out: no response data for ${idleNanos / 1_000_000} ms", e)
                }
                throw e
            } finally {
                reading = false
            }
            // Only reads move the idle clock. available() does not count as
            // progress.
            lastProgressNanos = System.nanoTime() // end-of-stream (-1) still counts as progress
            return n
        }
    }

    private companion object {
        /**
         * Request-body bytes credited per second of request timeout when scaling it (32 KiB/s).
         */
        const val MIN_UPLOAD_BYTES_PER_SECOND = 32_768L

        /**
         * Headers the JDK HttpClient rejects on the request side, matched against the
         * lowercased header name.
         */
        val RESTRICTED_HEADERS: Set<String> = setOf(
            "connection", "content-length", "expect", "host", "upgrade",
        )

        /** Watchdog tick period (ms) — also bounds how late a timeout is detected. */
        const val WATCHDOG_PERIOD_MILLIS = 1_000L

        /** One shared daemon ticker for every body stream; never blocks process exit. */
        val WATCHDOG: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "cloud-http-read-watchdog").apply { isDaemon = true }
            }
    }
}
