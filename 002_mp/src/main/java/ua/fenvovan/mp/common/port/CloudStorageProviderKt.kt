/*
 * Collects a source of known size into one array, asking readRange for at most windowBytes at each
 * step.
 */
@file:JvmName("CloudStorageProviderKt")

package ua.fenvovan.mp.common.port

/** Buffers streaming source windows into a complete in-memory payload. */
public suspend fun readAllWindows(
    sizeBytes: Long,
    readRange: suspend (offsetBytes: Long, maxLength: Int) -> ByteArray,
    windowBytes: Int = 1024 * 1024,
): ByteArray {
    if (sizeBytes <= 0L) return ByteArray(0)
    check(sizeBytes <= Int.MAX_VALUE) { "File too large to buffer: $sizeBytes" }
    val out = ByteArray(sizeBytes.toInt())
    var offset = 0L
    while (offset < sizeBytes) {
        // For 2.5 MiB with 1 MiB windows, the requests are 1, 1, then 0.5 MiB.
        val want = minOf(windowBytes.toLong(), sizeBytes - offset).toInt()
        val window = readRange(offset, want)
        if (window.isEmpty()) break
        window.copyInto(out, offset.toInt())
        offset += window.size
    }
    return if (offset == sizeBytes) out else out.copyOf(offset.toInt())
}
