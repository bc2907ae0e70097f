package ua.fenvovan.mp.domain.sync

object CloudNameCollisionCopies {
    /**
     * Returns copy path -> originally intended cloud path.
     *
     * The match is conservative:
     * - only files directly in modules/
     * - copies are ` 2`, ` 3`, ... before extension or at the end of the name
     * - candidate original must also be present in [paths]
     */
    fun findModuleCopies(paths: Set<String>): Map<String, String> {
        return buildMap {
            paths.forEach { path ->
                val original = originalCandidates(path)
                    .firstOrNull { it != path && it in paths }
                if (original != null) put(path, original)
            }
        }
    }

    fun originalCandidates(path: String): List<String> {
        if (!path.startsWith(MODULES_PREFIX)) return emptyList()
        val directory = path.substringBeforeLast('/', missingDelimiterValue = "")
        // Only direct children of modules/ count; "modules/sub/A 2.zip" yields no candidates.
        if (directory != MODULES_PREFIX.trimEnd('/')) return emptyList()

        val fileName = path.substringAfterLast('/')
        return counterSuffix.findAll(fileName)
            .filter { match ->
                val counter = match.groupValues[1].toIntOrNull() ?: 0
                // A counter at the very start would leave an empty name or bare extension.
                counter >= 2 && match.range.first > 0
            }
            .map { match ->
                val cleanedName = fileName.removeRange(match.range)
                "$directory/$cleanedName"
            }
            .toList()
            .asReversed() // Candidates from the last counter in the name come first.
    }

    /** Space + number immediately before a dot or the end of the file name. */
    private val counterSuffix = Regex(""" (\d+)(?=\.|$)""")
    private const val MODULES_PREFIX = "modules/"
}
