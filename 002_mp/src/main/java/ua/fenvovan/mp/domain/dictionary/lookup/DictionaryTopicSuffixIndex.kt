package ua.fenvovan.mp.domain.dictionary.lookup

object DictionaryTopicSuffixIndex {
    fun suffixes(topicNf2: String): List<String> =
        if (topicNf2.isEmpty()) {
            emptyList()
        } else {
            // Longest first: "abc" gives "abc", "bc", "c".
            List(topicNf2.length) { index -> topicNf2.substring(index) }
        }

    // Exclusive upper bound for a range query over strings starting with [prefix]:
    // the last character is incremented by one.
    fun prefixRangeUpperBound(prefix: String): String {
        // An empty prefix comes back as is; it is not an upper bound.
        if (prefix.isEmpty()) return prefix

        val lastIndex = prefix.lastIndex
        // For example, "ab" gives "ac".
        return prefix.substring(0, lastIndex) + (prefix[lastIndex] + 1)
    }

    fun escapeLikeLiteral(fragment: String): String = buildString(fragment.length) {
        fragment.forEach { char ->
            when (char) {
                '%', '_', '\\' -> {
                    // Backslash is the escape character, so the LIKE clause must declare it.
                    append('\\')
                    append(char)
                }
                else -> append(char)
            }
        }
    }
}
