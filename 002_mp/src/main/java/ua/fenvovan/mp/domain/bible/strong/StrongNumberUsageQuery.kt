package ua.fenvovan.mp.domain.bible.strong

object StrongNumberUsageQuery {

    const val STRONG_BEGIN = "<S>"
    const val STRONG_END = "</S>"

    const val TOPICS_SEPARATOR = "|"
    const val TOPICS_MANUAL_SEPARATOR = " "
    const val MORPHOLOGY_SEPARATOR = ","

    /** Short label when several Strong topics are selected. */
    const val MULTIPLE_TOPICS_LABEL = "..."

    /**
     * Returns the digit run after an H/G prefix, keeping leading zeros and dropping any suffix: "
     * h0123a" gives "0123". A prefix with no digits after it gives null.
     */
    fun digitsFromTopic(topic: String): String? {
        val trimmed = topic.trim()
        if (trimmed.isEmpty()) return null
        val prefix = trimmed.first().uppercaseChar()
        if (prefix != 'H' && prefix != 'G') return null
        return trimmed.drop(1)
            .takeWhile { it.isDigit() }
            .ifEmpty { null }
    }

    fun prefixLetterFromTopic(topic: String): Char? {
        val trimmed = topic.trim()
        if (trimmed.isEmpty()) return null
        val letter = trimmed.first().uppercaseChar()
        if (letter != 'H' && letter != 'G') return null
        return letter
    }

    fun canonicalStrongTopic(topic: String): String? {
        val prefix = prefixLetterFromTopic(topic) ?: return null
        val digits = digitsFromTopic(topic) ?: return null
        return "$prefix$digits"
    }

    /**
     * "|" takes precedence over whitespace when present. Parts that do not parse are dropped, and
     * duplicates are removed after canonicalising, so "g25 x G25 h7" gives [G25, H7].
     */
    fun parseTopics(topicString: String): List<String> {
        val parts = when {
            topicString.contains(TOPICS_SEPARATOR) -> topicString.split(TOPICS_SEPARATOR)
            else -> topicString.split(' ', '\t', '\n')
        }
        return parts.mapNotNull { canonicalStrongTopic(it) }.distinct()
    }

    fun canonicalTopicsString(topicString: String): String =
        parseTopics(topicString).joinToString(TOPICS_MANUAL_SEPARATOR)

    /**
     * Compact label for a topic string.
     * Shows the single canonical topic, [MULTIPLE_TOPICS_LABEL] when several Strong numbers are set,
     * or the trimmed input when no topic could be parsed.
     */
    fun topicsDisplayLabel(topicString: String): String {
        val topics = parseTopics(topicString)
        return when {
            topics.isEmpty() -> topicString.trim()
            topics.size > 1 -> MULTIPLE_TOPICS_LABEL
            else -> topics.first()
        }
    }

    fun buildWhereClause(
        topic: String,
        bookSetNumbers: Set<Int>?,
        strongNumbersPrefix: String?,
    ): String? = buildWhereClause(listOf(topic), bookSetNumbers, strongNumbersPrefix, combineWithAnd = true)

    /**
     * Builds a SQL WHERE fragment matching verses that contain `<S>digits</S>` for the given [topics].
     *
     * - [combineWithAnd] true: all [topics] must appear in the same verse.
     * - [combineWithAnd] false: at least one of [topics] appears in the same verse.
     *
     * Returns null when no topic parses, when a topic's letter differs from [strongNumbersPrefix],
     * or when no book of [bookSetNumbers] remains for the topics' testament.
     */
    fun buildWhereClause(
        topics: List<String>,
        bookSetNumbers: Set<Int>?,
        strongNumbersPrefix: String?,
        combineWithAnd: Boolean,
    ): String? {
        val parsed = topics.mapNotNull { topic ->
            val prefix = prefixLetterFromTopic(topic) ?: return@mapNotNull null
            val digits = digitsFromTopic(topic) ?: return@mapNotNull null
            prefix to digits
        }
        if (parsed.isEmpty()) return null

        val fixedLetter = strongNumbersPrefix
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.first()
            ?.uppercaseChar()

        // A topic with a letter other than the fixed prefix makes the whole query return null
        // rather than silently searching only part of the topics.
        if (fixedLetter != null && parsed.any { it.first != fixedLetter }) {
            return null
        }

        val connector = if (combineWithAnd) " AND " else " OR "
        // Digits are matched as written, so topic H0123 does not match a verse tagged 123.
        val strongPattern = parsed.joinToString(connector) { (_, digits) ->
            "verses.text LIKE '%$STRONG_BEGIN$digits$STRONG_END%'"
        }
        // Parentheses keep OR terms grouped when the book condition is prepended with AND.
        val strongWhere = if (parsed.size > 1) "($strongPattern)" else strongPattern

        // Testament narrowing applies only when every topic shares one letter and no fixed prefix
        // is given. Mixed letters search every selected book.
        val testamentLetter = parsed.map { it.first }.distinct().singleOrNull()
            .takeIf { fixedLetter == null }

        val bookPart = when {
            bookSetNumbers == null -> testamentLetter?.let { testamentPredicate(it) }
            else -> {
                val books = when (testamentLetter) {
                    null -> bookSetNumbers.toList()
                    else -> bookSetNumbers.filter { isInTestament(it, testamentLetter) }
                }
                // An empty selection returns null instead of a query over all books.
                if (books.isEmpty()) return null
                "verses.book_number IN (${books.sorted().joinToString(",")})"
            }
        }

        return if (bookPart != null) "$bookPart AND $strongWhere" else strongWhere
    }

    /**
     * Book numbers below 470 count as H, the rest as G.
     */
    private fun testamentPredicate(prefix: Char): String =
        if (prefix == 'H') "verses.book_number < 470" else "verses.book_number >= 470"

    private fun isInTestament(bookNumber: Int, prefix: Char): Boolean =
        if (prefix == 'H') bookNumber < 470 else bookNumber >= 470
}
