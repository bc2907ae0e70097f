package ua.fenvovan.mp.domain.exportpath

object ExportDataCatalog {
    val ZIP_ROOT_FOLDER = "FenvoVan MP"

    /**
     * True only for paths under "user/", or under "modules/" when includeModules is set; every
     * other path is left out.
     */
    fun isExportable(path: String, includeModules: Boolean): Boolean {
        // Leading spaces and slashes are dropped so "/user/a" matches as "user/a".
        val normalized = path.trim().trimStart('/').replace('\\', '/')
        if (normalized.isEmpty()) return false
        if (normalized.startsWith("device/")) return false
        if (normalized.startsWith("cache/")) return false
        if (normalized.startsWith("sync/")) return false

        return when {
            normalized.startsWith("user/") -> true
            // Module files are exported only on request, skipping "-*.json" service files
            normalized.startsWith("modules/") -> includeModules && (!normalized.substringAfterLast('/').startsWith("-") || !normalized.substringAfterLast('/').endsWith(".json"))
            else -> false
        }
    }

    /**
     * Example: "/user/a.db" becomes "FenvoVan MP/user/a.db"; backslashes are not converted here.
     */
    fun zipEntryName(relativeAppPath: String): String =
        "$ZIP_ROOT_FOLDER/${relativeAppPath.trim().trimStart('/')}"
}
