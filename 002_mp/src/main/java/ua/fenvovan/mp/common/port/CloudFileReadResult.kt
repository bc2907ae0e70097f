/*
 * Result of a streamed cloud read: byte size and an optional modification time.
 */
package ua.fenvovan.mp.common.port

public data class CloudFileReadResult(
    val sizeBytes: Long,
    val modifiedAtMillis: Long? = null,
)
