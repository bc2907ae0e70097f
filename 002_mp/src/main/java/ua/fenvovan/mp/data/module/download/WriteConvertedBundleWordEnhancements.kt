/*
 * Writes the given bytes to one path on the target file system in a single atomic write.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.FileSystem

suspend fun writeConvertedBundleWordEnhancements(
    targetFileSystem: FileSystem,
    path: String,
    bytes: ByteArray,
) {
    targetFileSystem.writeAtomically(path, bytes)
}
