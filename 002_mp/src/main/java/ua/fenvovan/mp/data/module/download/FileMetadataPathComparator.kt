/*
 * Orders file metadata by path alone, using the natural ordering of each path value.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.FileMetadata

private class FileMetadataPathComparator : Comparator<FileMetadata> {
    override fun compare(a: FileMetadata, b: FileMetadata): Int = compareValues(a.path, b.path)
}
