/*
 * Cuts one upload chunk from a byte array, taking at most maxLength bytes from offset, clipped to
 * the array's end.
 */
package ua.fenvovan.mp.data.sync.onedrive

internal fun uploadChunk(data: ByteArray, offset: Long, maxLength: Int): ByteArray {
    return if (offset >= data.size || maxLength <= 0) {
        ByteArray(0)
    } else {
        val start = offset.toInt()
        val end = minOf(data.size, start + maxLength)
        data.copyOfRange(start, end)
    }
}
