/*
 * Path helpers for normalising listed file paths, extracting bundle abbreviations from marker file
 * names and stripping directory prefixes.
 */
@file:JvmName("ModuleInstalledFileSizeCalculatorKt")

package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes

/**
 * For example, "  /a\\b" becomes "a/b"; a leading backslash survives, because trimStart runs
 * before the replacement.
 */
internal fun String.normalizedPath(): String = trim().trimStart('/').replace('\\', '/')

internal fun String.bundleAbbreviationFromMarkerPath(): String? {
    val fileName = normalizedPath().substringAfterLast('/')
    if (!ModuleFileNameSuffixes.isBundleMarkerFileName(fileName)) {
        return null
    }
    // "KJV.bundle.json" yields "KJV"; a bare ".bundle.json" yields null.
    return fileName.removeSuffix(".bundle.json").takeIf { it.isNotBlank() }
}

internal fun String.removeKnownDirectoryPrefix(directory: String): String = removePrefix("${directory.trim('/')}/")
