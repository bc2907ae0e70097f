/*
 * Resolves a font name to a TTF or OTF file in the desktop platform's font directories and wraps
 * it as a Compose FontFamily. platformInstalledFontFamily asks desktopFontFileForName for a file,
 * which walks the OS-specific directory list in order and takes the first directory whose
 * recursive search finds a match; blank names and preset names short-circuit to null before any
 * disk access.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import java.io.File
import ua.fenvovan.mp.domain.style.StyleFontPresets

/**
 * Returns null both when no file is found and when building the Font from the file throws
 * anything.
 */
fun platformInstalledFontFamily(fontName: String): FontFamily? {
    val file = desktopFontFileForName(fontName) ?: return null
    return try {
        FontFamily(Font(file = file))
    } catch (_: Throwable) {
        null
    }
}

fun desktopFontFileForName(fontName: String): File? {
    // Names listed in StyleFontPresets.ALL are never looked up on disk, so a preset name yields
    // null here.
    val requestedName = fontName.takeIf { it.isNotBlank() && it !in StyleFontPresets.ALL } ?: return null
    return desktopFontDirectories()
        .firstNotNullOfOrNull { directory ->
            findFontFile(directory, requestedName)
        }
}

/** Exact name match wins at once; a case-insensitive match is used only if nothing better turns up. */
private fun findFontFile(directory: File, fontName: String): File? {
    if (!directory.isDirectory) return null
    val files = directory.listFiles() ?: return null
    var caseInsensitive: File? = null
    for (file in files) {
        // A subdirectory's result, even a case-insensitive one, is returned at once, ahead of any
        // exact match listed later in this directory.
        if (file.isDirectory) {
            findFontFile(file, fontName)?.let { return it }
        } else if (file.isFile) {
            val extension = file.extension.lowercase()
            if (extension == "ttf" || extension == "otf") {
                if (file.nameWithoutExtension == fontName) return file
                if (caseInsensitive == null && file.nameWithoutExtension.equals(fontName, ignoreCase = true)) {
                    caseInsensitive = file
                }
            }
        }
    }
    return caseInsensitive
}

internal fun desktopFontDirectories(): List<File> {
    // A missing os.name becomes an empty string and falls through to the Unix-like directory list.
    val osName = System.getProperty("os.name").orEmpty().lowercase()
    val userHome = File(System.getProperty("user.home") ?: ".")
    return when {
        // On each of the three platform branches the app's own user font directory is listed
        // first, so a font placed there is found before any system font of the same name.
        osName.contains("mac") -> listOf(
            File(userHome, "Library/Application Support/FenvoVan MP/user/fonts"),
            File(userHome, "Library/Fonts"),
            File("/Library/Fonts"),
            File("/System/Library/Fonts")
        )
        osName.contains("win") -> listOf(
            File(System.getenv("APPDATA") ?: userHome.path, "FenvoVan MP/user/fonts"),
            File(System.getenv("LOCALAPPDATA") ?: userHome.path, "Microsoft/Windows/Fonts"),
            File(System.getenv("WINDIR") ?: "C:\\Windows", "Fonts")
        )
        else -> listOf(
            File(System.getenv("XDG_DATA_HOME") ?: File(userHome, ".local/share").path, "fenvovan-mp/user/fonts"),
            File(userHome, ".local/share/fonts"),
            File(userHome, ".fonts"),
            File("/usr/share/fonts"),
            File("/usr/local/share/fonts")
        )
    }
}
