package ua.fenvovan.mp.common.net

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.UrlDownloadProgress
import ua.fenvovan.mp.common.port.UrlDownloader
import ua.fenvovan.mp.common.port.UrlHttpStatusException
import ua.fenvovan.mp.common.port.UrlRangeInterruptedException

/**
 * Downloads a URL to a file, automatically resuming interrupted transfers.
 *
 * After an interruption the download resumes from however many bytes actually arrived via a ranged
 * request, validated with the server's validator so a server-side content change is detected rather
 * than silently mixing two different file versions.
 *
 * "Stalled" attempts (no new bytes at all) are counted separately from attempts that made some
 * progress before dropping, so a file that keeps making real progress across many short connection
 * sessions downloads fully, while a download that never progresses (or hits the hard cap of
 * [MAX_TOTAL_ATTEMPTS] either way) always terminates. A 4xx HTTP status other than 416 propagates
 * immediately, as does cancellation, which is never treated as an ordinary failure to retry.
 */
class ResumableUrlFileDownloader(
    private val urlDownloader: UrlDownloader,
    private val logger: Logger? = null,
    /** Consecutive attempts that gained no new bytes before giving up. */
    private val maxStalledAttempts: Int = MAX_STALLED_ATTEMPTS,
    /** Fixed pause between retry attempts. */
    private val retryDelayMillis: Long = RETRY_DELAY_MILLIS,
) {
    /**
     * Downloads [url] into [targetPath], resuming across interrupted transfers as described on the
     * class. Returns the final file's size. On failure the partial download file is deleted, leaving
     * [targetPath] untouched.
     */
    suspend fun download(
        url: String,
        fileSystem: FileSystem,
        targetPath: String,
        onProgress: suspend (UrlDownloadProgress) -> Unit = {},
    ): Long {
        val partialPath = "$targetPath$PARTIAL_FILE_SUFFIX"
        try {
            // A leftover partial file from an earlier call has no validator to resume with, so start clean.
            fileSystem.delete(partialPath)
            val state = DownloadState()
            var attempt = 0
            var stalledAttempts = 0
            while (true) {
                attempt++
                val failure = attemptDownload(url, fileSystem, partialPath, state, onProgress)
                if (failure == null) break

                // A missing partial file counts as 0 bytes, which is never resumable.
                val bytesOnDisk = fileSystem.sizeBytes(partialPath) ?: 0L
                val serverTotal = state.totalBytes
                // Resumable only with a validator, a known total size and a partial file that is
                // non-empty and still shorter than that total; otherwise the partial file is discarded
                // and the next attempt restarts from byte 0.
                val resumable = state.validator != null &&
                        serverTotal != null &&
                        bytesOnDisk in 1 until serverTotal
                // An attempt counts as progress only if it is resumable and added bytes past where it
                // started; anything else counts as a stalled attempt.
                stalledAttempts = if (resumable && bytesOnDisk > state.startByte) 0 else stalledAttempts + 1
                if (stalledAttempts >= maxStalledAttempts || attempt >= MAX_TOTAL_ATTEMPTS) {
                    logger?.log(
                        "Download gave up: $url at $bytesOnDisk of ${serverTotal ?: "unknown"} bytes " +
                                "after $attempt attempt(s): ${failure.message}",
                    )
                    throw failure
                }
                // Must be set before the next attempt, because attemptDownload reads it to choose
                // the range start and whether to send the validator.
                state.startByte = if (resumable) bytesOnDisk else 0L
                if (!resumable) fileSystem.delete(partialPath)
                logger?.log(
                    "Download interrupted: $url at $bytesOnDisk of ${serverTotal ?: "unknown"} bytes " +
                            "(attempt $attempt): ${failure.message}; " +
                            if (resumable) "resuming from byte $bytesOnDisk in $retryDelayMillis ms"
                            else "restarting from byte 0 in $retryDelayMillis ms",
                )
                delay(retryDelayMillis)
            }
            // Reached only after an attempt returned no failure, so targetPath never holds a
            // partial transfer.
            fileSystem.move(partialPath, targetPath)
            val finalSize = fileSystem.sizeBytes(targetPath) ?: 0L
            if (attempt > 1) {
                logger?.log("Download completed after $attempt attempt(s): $url ($finalSize bytes)")
            }
            return finalSize
        } catch (e: Throwable) {
            // Cleanup runs even while cancelling, and its own failure must not replace the original one.
            withContext(NonCancellable) {
                // runCatching keeps a delete failure from replacing the exception rethrown below.
                runCatching { fileSystem.delete(partialPath) }
            }
            throw e
        }
    }

    private suspend fun attemptDownload(
        url: String,
        fileSystem: FileSystem,
        partialPath: String,
        state: DownloadState,
        onProgress: suspend (UrlDownloadProgress) -> Unit,
    ): Throwable? {
        return try {
            val response = urlDownloader.downloadRangeToFile(
                url = url,
                fileSystem = fileSystem,
                filePath = partialPath,
                startByte = state.startByte,
                validator = state.validator.takeIf { state.startByte > 0L },
                onProgress = onProgress,
            )
            state.validator = response.validator
            state.totalBytes = response.totalBytes
            // A clean return counts as complete only when the file on disk has the announced total size;
            // a mismatch is treated as an ordinary interruption.
            val expectedTotal = response.totalBytes ?: return null
            val onDiskSize = fileSystem.sizeBytes(partialPath) ?: 0L
            if (onDiskSize == expectedTotal) null else IllegalStateException(
                "Download ended at $onDiskSize of $expectedTotal bytes",
            )
        } catch (e: CancellationException) {
            // Rethrown before the generic catch below so cancellation escapes the retry loop
            // instead of being returned as a retryable failure.
            throw e
        } catch (e: UrlRangeInterruptedException) {
            // The interrupted response still carries the validator and total, so the next attempt
            // can resume against them.
            state.validator = e.response.validator
            state.totalBytes = e.response.totalBytes
            e
        } catch (e: UrlHttpStatusException) {
            // 416: the requested range can't be served; dropping the validator makes the next
            // attempt restart from byte 0.
            if (e.statusCode == 416) {
                // With the validator cleared the loop judges the attempt not resumable, deletes
                // the partial file and counts it as stalled.
                state.validator = null
                return e
            }
            // Any other 4xx is a definitive answer about the file (e.g. 404) — retrying can't improve on it.
            if (e.statusCode in 400..499) throw e
            e
        } catch (e: Exception) {
            e
        }
    }

    /**
     * Shared across attempts so each retry sees the validator, total and resume offset left by the
     * previous one.
     */
    private class DownloadState {
        var startByte = 0L
        var validator: String? = null
        var totalBytes: Long? = null
    }

    private companion object {
        /** Appended to the target path while a transfer is in progress. */
        const val PARTIAL_FILE_SUFFIX = ".download"
        const val MAX_STALLED_ATTEMPTS = 5
        /** Hard cap on total attempts, stalled or not. */
        const val MAX_TOTAL_ATTEMPTS = 100
        const val RETRY_DELAY_MILLIS = 1_000L
    }
}
