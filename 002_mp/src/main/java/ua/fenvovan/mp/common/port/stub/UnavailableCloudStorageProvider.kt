/*
 * Implements the cloud storage port for a host with no cloud backend, and always reports the
 * account as disconnected. Disconnecting and listing return normally. Connecting, streaming reads
 * and writes, and deletion each throw UnsupportedOperationException before the supplied window or
 * range callback is called.
 */
package ua.fenvovan.mp.common.port.stub

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.port.CloudFileMetadata
import ua.fenvovan.mp.common.port.CloudFileReadResult
import ua.fenvovan.mp.common.port.CloudStorageProvider

class UnavailableCloudStorageProvider : CloudStorageProvider {
    /**
     * The state flow never receives a new value, so each collector of accountState gets
     * Disconnected once and then nothing more.
     */
    private val disconnected = MutableStateFlow(CloudAccountState.Disconnected)

    override val accountState: Flow<CloudAccountState> = disconnected

    override fun currentAccountState(): CloudAccountState = CloudAccountState.Disconnected

    /**
     * Throws instead of returning, so a connect attempt surfaces as an exception rather than
     * quietly leaving the account disconnected.
     */
    override suspend fun connect() {
        throw UnsupportedOperationException("Cloud storage is not wired in this skeleton.")
    }

    override suspend fun disconnect() = Unit

    // A disconnected provider has no files to show, so listing returns empty instead of throwing.
    override suspend fun listFiles(path: String): List<CloudFileMetadata> = emptyList()

    override suspend fun readFileStreaming(
        path: String,
        writeWindow: suspend (offset: Long, bytes: ByteArray) -> Unit,
    ): CloudFileReadResult {
        throw UnsupportedOperationException("Cloud storage is not wired in this skeleton.")
    }

    override suspend fun writeFileStreaming(
        path: String,
        sizeBytes: Long,
        modifiedAtMillis: Long?,
        readRange: suspend (offset: Long, length: Int) -> ByteArray,
    ) {
        throw UnsupportedOperationException("Cloud storage is not wired in this skeleton.")
    }

    override suspend fun deleteFile(path: String) {
        throw UnsupportedOperationException("Cloud storage is not wired in this skeleton.")
    }
}
