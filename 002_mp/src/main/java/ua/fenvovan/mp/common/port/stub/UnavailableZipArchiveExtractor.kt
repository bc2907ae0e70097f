/*
 * Implements the ZIP extraction port by throwing UnsupportedOperationException for any input,
 * without reading the supplied bytes.
 */
package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.ArchiveEntry
import ua.fenvovan.mp.common.port.ZipArchiveExtractor

object UnavailableZipArchiveExtractor : ZipArchiveExtractor {
    override fun extract(zipData: ByteArray): List<ArchiveEntry> =
        throw UnsupportedOperationException("ZIP extraction is not wired for this platform.")
}
