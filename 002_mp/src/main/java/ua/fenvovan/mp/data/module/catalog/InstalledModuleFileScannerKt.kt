/*
 * Classifies a listed file as a bundle marker or a database module, giving its kind and
 * abbreviation. It returns null when the name fits neither.
 */
package ua.fenvovan.mp.data.module.catalog

import ua.fenvovan.mp.common.port.FileMetadata
import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind

internal fun FileMetadata.toInstalledModuleReference(): InstalledModuleReference? {
    val fileName = path.normalizedInstalledModuleFileName()
    if (ModuleFileNameSuffixes.isBundleMarkerFileName(fileName)) {
        val abbreviation = fileName.removeSuffix(".bundle.json")
            .takeIf { it.isNotBlank() }
            ?: return null
        return InstalledModuleReference(ModuleKind.BUNDLE, abbreviation)
    }
    // Files that are neither bundle markers nor .SQLite3 databases are skipped.
    if (!fileName.endsWith(".SQLite3")) return null
    val baseName = fileName.removeSuffix(".SQLite3")

    // Longest suffixes are tried first so that a shorter one cannot shadow them.
    val suffixedKind = ModuleFileNameSuffixes.databaseModuleSuffixByKind.entries
        .asSequence()
        .filter { it.value.isNotEmpty() }
        .sortedByDescending { it.value.length }
        .firstOrNull { baseName.endsWith(it.value) }

    val reference = if (suffixedKind != null) {
        InstalledModuleReference(
            kind = suffixedKind.key,
            abbreviation = baseName.removeSuffix(suffixedKind.value),
        )
    } else {
        // No kind suffix means a Bible module (e.g. MOB.SQLite3).
        InstalledModuleReference(kind = ModuleKind.BIBLE, abbreviation = baseName)
    }
    // A name that is only a suffix gives a blank abbreviation and is dropped: for example,
    // .SQLite3 alone.
    return reference.takeIf { it.abbreviation.isNotBlank() }
}
