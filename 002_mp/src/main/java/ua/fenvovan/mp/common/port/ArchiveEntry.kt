package ua.fenvovan.mp.common.port

/** One entry of an in-memory archive. */
class ArchiveEntry(
    val path: String,
    val data: ByteArray,
    val directory: Boolean = false,
)
