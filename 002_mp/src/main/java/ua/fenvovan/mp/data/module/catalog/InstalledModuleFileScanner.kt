/*
 * Builds the list of installed modules from the files in the modules and user cross reference
 * directories. Each file is turned into a kind and abbreviation. Files sharing both, ignoring
 * case, collapse into one entry whose size is the sum of theirs. Output order follows the first
 * file seen for each key.
 */
package ua.fenvovan.mp.data.module.catalog

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind

class InstalledModuleFileScanner(
    private val fileSystem: FileSystem,
) {
    suspend fun listInstalledModules(): List<InstalledModule> {
        val files = fileSystem.listFiles("modules") +
            fileSystem.listFiles("user/crossreferences")

        // Sizes of all files sharing a kind and case-insensitive abbreviation are summed.
        val sizeBytesByKey = LinkedHashMap<Pair<ModuleKind, String>, Long>()
        val references = mutableListOf<InstalledModuleReference>()
        files.forEach { metadata ->
            val reference = metadata.toInstalledModuleReference() ?: return@forEach
            val key = reference.kind to reference.abbreviation.lowercase()
            // Only the first file for a key is kept, so its spelling of the abbreviation is the
            // one reported.
            if (key !in sizeBytesByKey) {
                references += reference
            }
            sizeBytesByKey[key] = (sizeBytesByKey[key] ?: 0L) + metadata.sizeBytes
        }

        return references.map { reference ->
            val key = reference.kind to reference.abbreviation.lowercase()
            InstalledModule(
                kind = reference.kind,
                abbreviation = reference.abbreviation,
                language = "",
                description = "",
                sizeBytes = sizeBytesByKey[key]?.takeIf { it > 0L },
            )
        }
    }
}
