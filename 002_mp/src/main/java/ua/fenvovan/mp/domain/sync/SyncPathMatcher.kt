/*
 * Matches slash-separated glob patterns against paths one segment at a time. Both sides are
 * normalised first. "*" matches within a single segment, and "**" spans any number of segments,
 * including none.
 */
package ua.fenvovan.mp.domain.sync

object SyncPathMatcher {
    fun matches(pattern: String, path: String): Boolean {
        val normalizedPattern = SyncDataCatalog.normalizePath(pattern)
        val normalizedPath = SyncDataCatalog.normalizePath(path)
        val patternParts = normalizedPattern.split('/')
        val pathParts = if (normalizedPath.isEmpty()) emptyList() else normalizedPath.split('/')
        return matchSegments(patternParts, pathParts)
    }

    private fun matchSegments(patternParts: List<String>, pathParts: List<String>): Boolean {
        var patternIndex = 0
        var pathIndex = 0

        while (patternIndex < patternParts.size) {
            val segment = patternParts[patternIndex]
            if (segment == "**") {
                // A trailing "**" matches everything below; otherwise try every possible number of skipped segments.
                if (patternIndex == patternParts.lastIndex) return true
                val remainingPattern = patternParts.subList(patternIndex + 1, patternParts.size)
                for (skipCount in pathIndex..pathParts.size) {
                    if (matchSegments(remainingPattern, pathParts.subList(skipCount, pathParts.size))) {
                        return true
                    }
                }
                return false
            }

            if (pathIndex >= pathParts.size) return false
            if (!matchSegment(segment, pathParts[pathIndex])) return false
            patternIndex++
            pathIndex++
        }

        return pathIndex == pathParts.size
    }

    private fun matchSegment(pattern: String, segment: String): Boolean {
        // A lone "*" matches any single segment, even an empty one, and never crosses a slash,
        // because the path was already split on slashes.
        if (pattern == "*") return true
        if (!pattern.contains('*')) return pattern == segment
        // Converts the glob segment into an anchored regex.
        val regexBuilder = StringBuilder("^")
        for (character in pattern) {
            when (character) {
                '*' -> regexBuilder.append(".*")
                '.', '(', ')', '{', '}', '+', '?', '[', ']', '^', '$', '|', '\\' -> {
                    regexBuilder.append('\\').append(character)
                }
                else -> regexBuilder.append(character)
            }
        }
        regexBuilder.append('$')
        return Regex(regexBuilder.toString()).matches(segment)
    }
}
