/*
 * Gathers font names from built-in presets, the system font provider and font files under
 * user/fonts, drops exact duplicates and returns them sorted ignoring case.
 */
package ua.fenvovan.mp.data.style

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.NoOpSystemFontProvider
import ua.fenvovan.mp.common.port.SystemFontProvider
import ua.fenvovan.mp.domain.style.FontCatalogRepository
import ua.fenvovan.mp.domain.style.FontPaths
import ua.fenvovan.mp.domain.style.StyleFontPresets

class FileFontCatalogRepository(
    private val fileSystem: FileSystem,
    private val systemFontProvider: SystemFontProvider = NoOpSystemFontProvider(),
) : FontCatalogRepository {

    override suspend fun listAvailableFontNames(): List<String> {
        // The set is case-sensitive, so "Serif" and "serif" both stay; the stable sort then keeps
        // presets ahead of later sources among such ties.
        val names = linkedSetOf<String>()
        names += StyleFontPresets.ALL
        names += systemFontProvider.listSystemFontNames()
        names += listUserFontNames()
        return names.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it })
    }

    private suspend fun listUserFontNames(): List<String> = try {
        fileSystem.listFiles("user/fonts").mapNotNull { entry -> fontNameFromPath(entry.path) }
    } catch (_: Throwable) {
        // A failed folder listing means no user fonts rather than a failed call.
        emptyList()
    }

    private fun fontNameFromPath(path: String): String? {
        val fileName = path.substringAfterLast('/')
        if (!FontPaths.isUserFontFileName(fileName)) return null
        val suffix = FontPaths.USER_FONT_FILE_SUFFIXES.first { fileName.lowercase().endsWith(it) }
        // Drops as many characters as the matched suffix has, keeping the name's original case; a
        // blank remainder yields null.
        return fileName.dropLast(suffix.length).ifBlank { null }
    }
}
