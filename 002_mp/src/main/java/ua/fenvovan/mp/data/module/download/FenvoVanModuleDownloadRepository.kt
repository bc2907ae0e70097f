package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind

private fun moduleIdentityFromDatabaseFileName(fileName: String): Pair<ModuleKind, String>? {
    if (!fileName.endsWith(".SQLite3", ignoreCase = true)) return null
    val baseName = fileName.removeSuffix(".SQLite3")
    // A base name with no recognised kind suffix counts as a Bible.
    val kind = ModuleFileNameSuffixes.inferKindFromBaseName(baseName) ?: ModuleKind.BIBLE
    if (kind == ModuleKind.BUNDLE) return null
    val suffix = ModuleFileNameSuffixes.databaseModuleSuffixFor(kind)
    val abbreviation = baseName.removeSuffix(suffix)
    // A name that is only the suffix leaves a blank abbreviation and is rejected.
    if (abbreviation.isBlank()) return null
    return kind to abbreviation
}

/**
 * The 16-byte SQLite file header, including its trailing NUL.
 */
private val SQLITE_HEADER = "SQLite format 3\u0000".encodeToByteArray()

private fun String.isInstalledBibleModuleDatabasePath(): Boolean {
    // Backslashes are normalised first so Windows-style paths also yield the file name.
    val fileName = replace('\\', '/').substringAfterLast('/')
    if (!fileName.endsWith(".SQLite3")) return false
    val baseName = fileName.removeSuffix(".SQLite3")
    // Empty suffixes are dropped because every name ends with "", which would make none() always
    // false.
    val activeModuleSuffixes = ModuleFileNameSuffixes.all.filter { it.isNotEmpty() }
    return activeModuleSuffixes.none { baseName.endsWith(it) }
}

private fun Float.roundedToWholePercent(): Float {
    // Truncates rather than rounds: 0.837 becomes 83, then 0.83. Values outside 0..1 are clamped.
    return (this * 100).toInt().coerceIn(0, 100) / 100f
}

private fun Long.downloadFraction(totalBytes: Long?): Float? {
    // Returns null when the total is unknown or zero, so there is no division by zero. For
    // example, 512 of 2048 gives 0.25.
    return if (totalBytes != null && totalBytes > 0) {
        (toDouble() / totalBytes.toDouble()).coerceIn(0.0, 1.0).toFloat()
    } else {
        null
    }
}

private fun String.toSafePathSegment(): String {
    // Each character other than a letter, digit, '-', '_' or '.' becomes '_', so "my mod/1"
    // becomes "my_mod_1". Input that is blank after trimming falls back to "module-operation".
    return trim()
        .map { character ->
            if (character.isLetterOrDigit() || character == '-' || character == '_' || character == '.') {
                character
            } else {
                '_'
            }
        }
        .joinToString("")
        .ifBlank { "module-operation" }
}

private fun Throwable.withCauses(): String {
    // Lists the outermost throwable first and stops when a cause is null.
    return generateSequence(this) { it.cause }
        .map { it.toString() }
        .toList()
        .joinToString(" <- caused by: ")
}
