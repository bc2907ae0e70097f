package ua.fenvovan.mp.data.sync.googledrive

// Returns up to maxLength bytes of data starting at offset; empty when past the end.
internal fun chunkOf(data: ByteArray, offset: Long, maxLength: Int): ByteArray {
    if (offset >= data.size || maxLength <= 0) return ByteArray(0)
    // Converting to Int cannot overflow here, since the offset is already below data.size.
    val start = offset.toInt()
    // For example, size 12, offset 8 and maxLength 10 give bytes 8 to 11.
    val end = minOf(data.size, start + maxLength)
    return data.copyOfRange(start, end)
}
