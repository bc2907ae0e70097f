/*
 * Builds a module's share archive by kind and abbreviation, possibly null, and clears archives.
 */
package ua.fenvovan.mp.domain.module.share

import ua.fenvovan.mp.domain.module.ModuleKind

interface ModuleShareArchiveCreator {
    suspend fun createArchive(kind: ModuleKind, abbreviation: String): ModuleShareArchive?

    suspend fun clearArchives()
}
