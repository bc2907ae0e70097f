/*
 * Implements the file system port with no backing storage. exists answers false for any path,
 * while read, write and delete each throw UnsupportedOperationException, so checking exists before
 * a read avoids the exception.
 */
package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.FileSystem

class UnavailableFileSystem : FileSystem {
    override suspend fun exists(path: String): Boolean = false

    override suspend fun read(path: String): ByteArray =
        throw UnsupportedOperationException("File system access is not wired in this skeleton.")

    override suspend fun write(
        path: String,
        data: ByteArray,
    ) {
        throw UnsupportedOperationException("File system access is not wired in this skeleton.")
    }

    override suspend fun delete(path: String) {
        throw UnsupportedOperationException("File system access is not wired in this skeleton.")
    }
}
