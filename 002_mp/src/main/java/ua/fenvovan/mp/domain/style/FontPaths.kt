/*
 * Holds the user font directory path and tells font files apart by a .ttf or .otf ending, ignoring
 * letter case.
 */
package ua.fenvovan.mp.domain.style

/**
 * Shared in-app conventions for user font paths.
 */
object FontPaths {

    const val USER_FONTS_DIRECTORY = "user/fonts"

    const val TTF_FILE_SUFFIX = ".ttf"

    const val OTF_FILE_SUFFIX = ".otf"

    val USER_FONT_FILE_SUFFIXES = listOf(TTF_FILE_SUFFIX, OTF_FILE_SUFFIX)

    fun isUserFontFileName(fileName: String): Boolean {
        // Lowercasing lets a name such as "Font.TTF" match ".ttf".
        val normalized = fileName.lowercase()
        return USER_FONT_FILE_SUFFIXES.any { normalized.endsWith(it) }
    }
}
