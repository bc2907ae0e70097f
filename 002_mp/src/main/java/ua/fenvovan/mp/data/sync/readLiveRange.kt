/*
 * Reads length bytes at offset from path via the main file system.
 */
package ua.fenvovan.mp.data.sync

internal suspend fun SyncRepositoryImpl.readLiveRange(
    path: String,
    offset: Long,
    length: Int,
): ByteArray {
    return fileSystem.readRange(path, offset, length)
}
