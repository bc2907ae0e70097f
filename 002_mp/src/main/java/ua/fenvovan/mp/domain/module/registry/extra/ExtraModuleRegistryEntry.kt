package ua.fenvovan.mp.domain.module.registry.extra

import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.registry.DownloadableModule

/**
 * A single module entry inside an extra registry. Most fields are optional and default to
 * empty values.
 */
data class ExtraModuleRegistryEntry(
    val fileName: String,
    val languageCode: String = "",
    val description: String = "",
    val updateDate: String = "",
    val updateInfo: String? = null,
    /** URL the module is downloaded from. */
    val downloadUrl: String
) {
    /** Trimmed module file name without a trailing ".zip" extension. */
    fun baseFileName(): String = fileName.trim().let { if (it.endsWith(".zip", ignoreCase = true)) it.dropLast(4) else it }

    /** Best-effort kind inference from the filename suffix; Bible default for unknown names. */
    fun inferKind(): ModuleKind {
        // The suffix is removed after lowercasing, so any casing of ".SQLite3" is stripped, and
        // the path is dropped first. Example: "a/B.x.SQLite3.zip" gives "b.x".
        val lower = baseFileName().substringAfterLast('/').lowercase()
            .removeSuffix(".SQLite3".lowercase())
        // Names the helper cannot match yield null and fall back to BIBLE, so this never fails.
        return ModuleFileNameSuffixes.inferKindFromBaseName(lower) ?: ModuleKind.BIBLE
    }

    /** Abbreviation is the part of fileName before the first dot, or the whole fileName. */
    fun abbreviation(): String = fileName.substringBefore('.', missingDelimiterValue = fileName).ifBlank { fileName }

    /** Converts this entry to a [DownloadableModule] identified by the registry it belongs to. */
    fun toDownloadableModule(registryFileName: String): DownloadableModule = DownloadableModule(
        "extra:$registryFileName:${abbreviation()}",
        inferKind(),
        abbreviation(),
        languageCode.trim(),
        "",
        "",
        description,
        emptyList(),
        "",
        baseFileName(),
        updateDate.trim(),
        updateInfo.orEmpty(),
        "",
        null,
        false,
        "",
        false,
        emptyList(),
        emptyList(),
        listOf(downloadUrl.trim()).filter { it.isNotEmpty() },
        true
    )
}
