/*
 * Gathers font names by walking the usual font folders for the running platform, chosen from the
 * os.name system property. Every .ttf or .otf file found at any depth adds its file name without
 * the extension. Folders that are missing are skipped, and names found in more than one folder
 * appear once.
 */
package ua.fenvovan.mp.common.port

import java.io.File

class DesktopSystemFontProvider : SystemFontProvider {
    override suspend fun listSystemFontNames(): List<String> = buildList {
        val directories = when {
            // Any os.name that contains neither "mac" nor "win" in lower case falls through to the
            // Linux-style folders in the else branch.
            System.getProperty("os.name").lowercase().contains("mac") -> listOf(
                File(System.getProperty("user.home"), "Library/Fonts"),
                File("/Library/Fonts"),
                File("/System/Library/Fonts"),
            )
            System.getProperty("os.name").lowercase().contains("win") -> listOf(
                File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"), "Microsoft/Windows/Fonts"),
                File(System.getenv("WINDIR") ?: "C:\\Windows", "Fonts"),
            )
            else -> listOf(
                File(System.getProperty("user.home"), ".local/share/fonts"),
                File(System.getProperty("user.home"), ".fonts"),
                File("/usr/share/fonts"),
                File("/usr/local/share/fonts"),
            )
        }
        // Names are collected in folder order and then deduplicated, so "Arial" in both the user
        // and system folders is kept once, at its first position.
        directories.forEach { addAll(listFontNamesInDirectory(it)) }
    }.distinct()

    private fun listFontNamesInDirectory(directory: File): List<String> {
        if (!directory.isDirectory) return emptyList()
        // listFiles returns null on an I/O error, which orEmpty turns into no entries; for
        // example, fonts/truetype/DejaVuSans.ttf yields "DejaVuSans".
        return directory.listFiles().orEmpty().flatMap { entry ->
            when {
                entry.isDirectory -> listFontNamesInDirectory(entry)
                entry.name.endsWith(".ttf", ignoreCase = true) ||
                    entry.name.endsWith(".otf", ignoreCase = true) -> listOf(entry.nameWithoutExtension)
                else -> emptyList()
            }
        }
    }
}
