package ua.fenvovan.mp.common.port

/**
 * A file the user picked, read wholly into memory.
 */
class PickedFile(
    val name: String,
    val content: ByteArray,
)
