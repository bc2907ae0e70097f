/*
 * Downloads a URL with the JDK's HttpURLConnection, either whole into memory or as a resumable
 * byte range written to a partial file. Both public methods go through readResponse, which follows
 * redirects by hand, adds Range and If-Range headers when resuming, and hands the successful
 * connection and body stream to a callback. copyWithProgress streams that body in 8 KiB chunks,
 * reporting progress after each chunk and logging every 16 MiB. Afterwards both paths compare the
 * bytes read with Content-Length and throw on a mismatch.
 */
package ua.fenvovan.mp.common.port

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import ua.fenvovan.mp.common.net.HttpContentRange

/**
 * JVM (JDK [HttpURLConnection]) implementation of [UrlDownloader]. Streams the response and
 * reports progress via the supplied callback.
 *
 * @param logger optional sink for diagnostic logging — HTTP request/response metadata (hop,
 * response code, headers) and transfer progress including the rate.
 */
class JvmUrlDownloader(
  private val logger: Logger? = null,
) : UrlDownloader {

  /**
   * Always requests from byte zero without a validator, and caps the body at 32 MiB, so a larger
   * stream fails inside copyWithProgress instead of growing the buffer.
   */
  override suspend fun download(
    url: String,
    onProgress: suspend (UrlDownloadProgress) -> Unit,
  ): ByteArray = readResponse(url, startByte = 0, ifRange = null) { connection, input ->
    val expectedBodyBytes = connection?.expectedBodyBytesOrNull()
    val output = ByteArrayOutputStream()
    val bytesRead = copyWithProgress(
      input = input,
      url = url,
      startByte = 0,
      totalBytes = expectedBodyBytes,
      output = output,
      onProgress = onProgress,
      maxBytes = MAX_IN_MEMORY_DOWNLOAD_BYTES,
    )
    // A premature end of stream is otherwise indistinguishable from EOF and must not yield a
    // silently truncated download — compare the advertised Content-Length and fail on any mismatch.
    if (expectedBodyBytes != null && bytesRead != expectedBodyBytes) {
      throw IOException("Download truncated: received $bytesRead of $expectedBodyBytes bytes from $url")
    }
    output.toByteArray()
  }

  /**
   * The returned UrlRangeResponse has startByte equal to the request when the server honoured the
   * range, or 0 when it sent the full body, plus the ETag or Last-Modified value read from this
   * response.
   */
  override suspend fun downloadRangeToFile(
    url: String,
    fileSystem: FileSystem,
    partialPath: String,
    startByte: Long,
    ifRange: String?,
    onProgress: suspend (UrlDownloadProgress) -> Unit,
  ): UrlRangeResponse {
    // Parent directories are created before the request so that FileOutputStream can open the
    // file.
    val partialFile = java.io.File(fileSystem.absolutePath(partialPath))
    partialFile.parentFile?.mkdirs()
    return readResponse(url, startByte, ifRange) { connection, input ->
      val expectedBodyBytes = connection?.expectedBodyBytesOrNull()
      // A null connection is treated like a 200, meaning a full body from byte zero.
      val response = connection.rangeResponse(startByte, expectedBodyBytes)
      // A resumed transfer must continue exactly where the partial file ends; a fresh one starts
      // at byte zero and overwrites the partial file.
      if (response.startByte > 0 && partialFile.length() != response.startByte) {
        // Example: resuming from 1000 with a 206 response starting at 1000 requires the file to
        // hold exactly 1000 bytes; a 200 response gives startByte 0 and skips this check.
        error("Partial download holds ${partialFile.length()} bytes, expected ${response.startByte}: $partialPath")
      }

      // Opens in append mode only when resuming; otherwise the file is truncated and rewritten.
      java.io.FileOutputStream(partialFile, response.startByte > 0).use { output ->
        var bytesRead: Long
        try {
          bytesRead = copyWithProgress(
            input = input,
            url = url,
            startByte = response.startByte,
            totalBytes = response.totalBytes,
            output = output,
            onProgress = onProgress,
          )
        } catch (error: IOException) {
          // Read failures and timeouts are wrapped together with the response, so the caller keeps
          // the offsets and validator; other exceptions propagate unwrapped.
          throw UrlRangeInterruptedException(
            response = response,
            message = "Download interrupted after ${partialFile.length()} bytes: $url",
            cause = error,
          )
        }
        // Content-Length covers only this response's body, so it is compared with bytesRead rather
        // than the file length: resuming at 1000 with Content-Length 500 expects 500.
        if (expectedBodyBytes != null && bytesRead != expectedBodyBytes) {
          throw UrlRangeInterruptedException(
            response = response,
            message = "Download truncated: received $bytesRead of $expectedBodyBytes body bytes from $url",
          )
        }
        response
      }
    }
  }

  /**
   * Opens [url], following up to [MAX_REDIRECT_COUNT] redirects manually, and runs [consume] on the
   * successful response. Each HTTP connection is disconnected afterwards. Non-HTTP connections are
   * read as-is and passed to [consume] without a connection.
   */
  private suspend fun <T> readResponse(
    url: String,
    startByte: Long,
    ifRange: String?,
    consume: suspend (HttpURLConnection?, InputStream) -> T,
  ): T {
    var currentUrl = parseHttpUri(url)

    // Six attempts in total, the first request plus up to MAX_REDIRECT_COUNT (five) redirects.
    repeat(MAX_REDIRECT_COUNT + 1) { redirectCount ->
      val connection = currentUrl.toURL().openConnection().apply {
        connectTimeout = CONNECTION_TIMEOUT_MILLIS
        readTimeout = READ_TIMEOUT_MILLIS
        useCaches = false
      }

      // Non-HTTP connections get no headers, range or status checks.
      if (connection !is HttpURLConnection) {
        return connection.getInputStream().use { consume(null, it) }
      }

      // Redirects are followed by hand so that each hop is logged, its scheme is checked, and the
      // Range headers are set again on each new connection.
      connection.instanceFollowRedirects = false
      // Request the unencoded body so Content-Length matches the bytes actually read.
      connection.setRequestProperty("Accept-Encoding", "identity")
      if (startByte > 0) {
        connection.setRequestProperty("Range", "bytes=$startByte-")
        ifRange?.let { connection.setRequestProperty("If-Range", it) }
      }
      try {
        logger?.log(
          "HTTP request: hop=$redirectCount $currentUrl" +
            if (startByte > 0) " range=$startByte- ifRange=$ifRange" else "",
        )
        // Reading responseCode sends the request; if it throws, the finally block still
        // disconnects.
        val code = connection.responseCode
        logger?.log(
          "HTTP response: hop=$redirectCount code=$code connection=${connection.javaClass.name} " +
            "headers=${connection.headersForLog()}",
        )
        // consume runs inside the try, so disconnect happens only after the body has been fully
        // read.
        if (code in 200..299) return connection.getInputStream().use { consume(connection, it) }
        // Any other code, including 304, is reported as an HTTP status failure.
        if (!isRedirectResponseCode(code)) throw UrlHttpStatusException(code)
        // When the last allowed hop is itself a redirect, this fails instead of making another
        // request.
        if (redirectCount == MAX_REDIRECT_COUNT) error("Too many HTTP redirects for $url")
        val location = connection.getHeaderField("Location")
          ?: error("HTTP $code redirect without Location")
        // A relative Location is resolved against the current URL's scheme and host.
        currentUrl = currentUrl.resolve(location)
        // Stops a redirect from switching to file: or another scheme that openConnection would
        // otherwise open.
        if (currentUrl.scheme?.lowercase() != "http" && currentUrl.scheme?.lowercase() != "https") {
          error("HTTP $code redirect to unsupported scheme: $currentUrl")
        }
      } finally {
        connection.disconnect()
      }
    }

    // Never reached, because the last iteration either returns or throws; it gives the function a
    // result after repeat.
    error("Too many HTTP redirects for $url")
  }

  /**
   * Any status other than 206 (for example a 200 when If-Range no longer matches) means the full
   * body from byte zero. For a 206, the total comes from Content-Range, not from this body's
   * length.
   */
  private fun HttpURLConnection?.rangeResponse(requestedStartByte: Long, totalBytes: Long?): UrlRangeResponse {
    val validator = this?.validatorOrNull()
    if (this == null || responseCode != HttpURLConnection.HTTP_PARTIAL) {
      return UrlRangeResponse(startByte = 0, totalBytes = totalBytes, validator = validator)
    }
    val contentRange = HttpContentRange.parse(getHeaderField("Content-Range"))
    // A missing or unparsable header makes parse return null, which fails this comparison.
    if (contentRange?.startByte != requestedStartByte) {
      error("Unexpected Content-Range ${getHeaderField("Content-Range")} for a request from byte $requestedStartByte")
    }
    return UrlRangeResponse(
      startByte = contentRange.startByte,
      totalBytes = contentRange.totalBytes,
      validator = validator,
    )
  }

  /**
   * If strict parsing rejects the string, URL's looser split is rebuilt with the multi-argument
   * URI constructor, which quotes illegal characters such as spaces in the path.
   */
  private fun parseHttpUri(url: String): URI = try {
    URI(url)
  } catch (_: URISyntaxException) {
    // Fall back to URL component parsing for addresses that strict URI parsing rejects.
    val unescaped = URL(url)
    URI(
      unescaped.protocol,
      unescaped.userInfo,
      unescaped.host,
      unescaped.port,
      unescaped.path,
      unescaped.query,
      unescaped.ref,
    )
  }

  /**
   * The number of encoded body bytes this response must deliver, or null if the server does not
   * declare a comparable one (for example, when the body is content-encoded).
   */
  private fun HttpURLConnection.expectedBodyBytesOrNull(): Long? =
    if (getHeaderField("Content-Encoding")?.let { !it.equals("identity", ignoreCase = true) } == true) {
      null
    } else {
      // A zero, negative or unparsable Content-Length also gives null, which disables the
      // truncation checks.
      getHeaderField("Content-Length")?.toLongOrNull()?.takeIf { it > 0 }
    }

  /**
   * A weak ETag (prefix W/) is skipped in favour of Last-Modified, because If-Range accepts only
   * strong validators.
   */
  private fun HttpURLConnection.validatorOrNull(): String? =
    getHeaderField("ETag")?.takeIf { !it.startsWith("W/") } ?: getHeaderField("Last-Modified")

  /**
   * The null key holds the status line and is filtered out.
   */
  private fun HttpURLConnection.headersForLog(): String =
    headerFields.entries
      .filter { it.key != null }
      .joinToString(prefix = "{", postfix = "}") { (key, values) -> "$key=${values.joinToString(",")}" }

  /**
   * Returns only the bytes read from this response; the progress values add startByte so they
   * describe the whole file.
   */
  private suspend fun copyWithProgress(
    input: InputStream,
    url: String,
    startByte: Long,
    totalBytes: Long?,
    output: OutputStream,
    onProgress: suspend (UrlDownloadProgress) -> Unit,
    maxBytes: Int? = null,
  ): Long {
    val buffer = ByteArray(COPY_BUFFER_SIZE)
    var bytesCopied = 0L
    val startedAtNanos = System.nanoTime()
    var nextProgressLogBytes = PROGRESS_LOG_STEP_BYTES
    // An initial report before any read shows a resumed transfer at its starting offset.
    onProgress(UrlDownloadProgress(bytesDownloaded = startByte, totalBytes = totalBytes))
    try {
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // Checked before writing, so the output never exceeds maxBytes.
        if (maxBytes != null && bytesCopied + read > maxBytes) {
          error("In-memory download exceeds $maxBytes bytes.")
        }
        output.write(buffer, 0, read)
        bytesCopied += read
        // Counts this response's bytes only: each 16 MiB crossed triggers one log line.
        if (bytesCopied >= nextProgressLogBytes) {
          logger?.log("Download progress: $url ${transferStatsForLog(startByte, bytesCopied, totalBytes, startedAtNanos)}")
          nextProgressLogBytes += PROGRESS_LOG_STEP_BYTES
        }
        onProgress(UrlDownloadProgress(bytesDownloaded = startByte + bytesCopied, totalBytes = totalBytes))
      }
    } catch (error: Throwable) {
      logger?.log("Download stream read failed: $url ${transferStatsForLog(startByte, bytesCopied, totalBytes, startedAtNanos)}: $error")
      throw error
    }
    logger?.log("Download stream ended: $url ${transferStatsForLog(startByte, bytesCopied, totalBytes, startedAtNanos)}")
    return bytesCopied
  }

  private fun transferStatsForLog(
    startByte: Long,
    bytesCopied: Long,
    totalBytes: Long?,
    startedAtNanos: Long,
  ): String {
    // At least 1 ms to avoid dividing by zero; for example, 2,097,152 bytes in 1000 ms gives
    // rateKiBps=2048.
    val elapsedMillis = ((System.nanoTime() - startedAtNanos) / 1_000_000L).coerceAtLeast(1)
    val receivedBytes = startByte + bytesCopied
    return "bytes=$receivedBytes/${totalBytes ?: "unknown"} (this response: $bytesCopied) elapsedMs=$elapsedMillis " +
      "rateKiBps=${bytesCopied * 1000L / elapsedMillis / 1024L}"
  }

  private companion object {
    const val CONNECTION_TIMEOUT_MILLIS = 10_000
    const val READ_TIMEOUT_MILLIS = 10_000
    const val MAX_REDIRECT_COUNT = 5
    const val COPY_BUFFER_SIZE = 8_192
    const val MAX_IN_MEMORY_DOWNLOAD_BYTES = 32 * 1024 * 1024
    const val PROGRESS_LOG_STEP_BYTES = 16L * 1024 * 1024

    /**
     * Covers 300, 301, 302, 303, 307 and 308.
     */
    fun isRedirectResponseCode(code: Int): Boolean =
      code == HttpURLConnection.HTTP_MULT_CHOICE ||
        code == HttpURLConnection.HTTP_MOVED_PERM ||
        code == HttpURLConnection.HTTP_MOVED_TEMP ||
        code == HttpURLConnection.HTTP_SEE_OTHER ||
        code == 307 || // Temporary Redirect
        code == 308 // Permanent Redirect
  }
}
