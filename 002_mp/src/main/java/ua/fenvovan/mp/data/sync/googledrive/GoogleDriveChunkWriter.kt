package ua.fenvovan.mp.data.sync.googledrive

import kotlin.jvm.internal.Ref

// Writes a downloaded chunk at the current offset, then advances the offset past it.
internal suspend fun writeChunk(
    chunk: ByteArray,
    offset: Ref.LongRef,
    writeWindow: suspend (Long, ByteArray) -> Unit,
) {
    writeWindow(offset.element, chunk)
    // The offset advances only after writeWindow returns, so if it throws, the offset still marks
    // this chunk's start.
    offset.element += chunk.size
}
