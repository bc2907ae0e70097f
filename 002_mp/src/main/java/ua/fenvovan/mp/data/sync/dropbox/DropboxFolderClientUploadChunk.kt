/*
 * A ranged reader over an in-memory array that returns the slice at the requested position,
 * truncated at the array's end.
 */
package ua.fenvovan.mp.data.sync.dropbox

internal class DropboxFolderClientUploadChunk(
    private val data: ByteArray,
) {
    suspend operator fun invoke(
        position: Long,
        length: Int,
    ): ByteArray {
        // An out-of-range position or a non-positive length yields an empty array instead of
        // throwing.
        if (position >= data.size || length <= 0) return ByteArray(0)
        val start = position.toInt()
        // Clamps the end, so with 10 bytes, position 8 and length 5 return bytes 8 and 9.
        val end = minOf(data.size, start + length)
        return data.copyOfRange(start, end)
    }
}
