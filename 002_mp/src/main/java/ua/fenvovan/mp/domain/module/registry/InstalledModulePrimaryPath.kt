package ua.fenvovan.mp.domain.module.registry

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/**
 * Primary file path of an installed module, or null when the abbreviation is blank
 * or the kind has no primary file.
 */
fun installedModulePrimaryPath(kind: ModuleKind, abbreviation: String): String? {
    // Trimmed first so whitespace-only abbreviations count as blank and returned paths carry no
    // surrounding spaces.
    val ab = abbreviation.trim()
    if (ab.isEmpty()) return null
    return when (kind) {
        ModuleKind.BIBLE -> ModuleStorageSchema.moduleDatabasePath(ab)
        ModuleKind.DICTIONARY -> ModuleStorageSchema.dictionaryDatabasePath(ab)
        ModuleKind.COMMENTARY -> ModuleStorageSchema.commentaryDatabasePath(ab)
        ModuleKind.CROSS_REFERENCES -> ModuleStorageSchema.crossReferencesDatabasePath(ab)
        ModuleKind.SUBHEADINGS -> ModuleStorageSchema.subheadingsDatabasePath(ab)
        ModuleKind.READING_PLAN -> ModuleStorageSchema.readingPlanDatabasePath(ab)
        ModuleKind.BUNDLE -> ModuleStorageSchema.bundleMarkerPath(ab)
        // Devotion modules always yield null, so no primary file path exists for them.
        ModuleKind.DEVOTION -> null
    }
}
