/*
 * Turns one language's bundled book-name YAML text into abbreviation records, and builds the
 * resource path where those files are stored. parse reads the text line by line in one pass. It
 * remembers the most recent unindented book-number key, and each following two-space list item is
 * recorded under that number. parseScalar unquotes each item. Any line that breaks the expected
 * layout stops parsing with an exception that names the line number.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.reference.BibleReferenceBookAbbreviation

object BookNamesYamlParser {
    const val BOOK_NAMES_RESOURCE_DIRECTORY = "files/reference"

    val BUNDLED_LANGUAGE_CODES = setOf(
        "bg", "cs", "de", "en", "es", "fi", "fr", "it", "lv", "pt", "ro", "ru", "sk", "sl", "tr", "uk",
    )

    /**
     * The language is trimmed first, so " uk " becomes "files/reference/book_names.uk.yaml".
     */
    fun resourcePath(language: String): String =
        "$BOOK_NAMES_RESOURCE_DIRECTORY/book_names.${language.trim()}.yaml"

    // Expects unindented "<book_number>:" keys, each followed by "- <name>" items indented by two spaces.
    fun parse(
        yaml: String,
        language: String,
    ): List<BibleReferenceBookAbbreviation> {
        require(language.isNotBlank()) {
            "language must not be blank"
        }
        val abbreviations = mutableListOf<BibleReferenceBookAbbreviation>()
        var currentBookNumber: Int? = null

        yaml.lineSequence().forEachIndexed { index, rawLine ->
            val lineNumber = index + 1
            // Indent is measured on the raw line before trimming, and each whitespace character
            // counts as one, so an item indented by a single tab gives 1 and falls into the error
            // branch.
            val indentCount = rawLine.takeWhile { it.isWhitespace() }.length
            val line = rawLine.trim()
            // A "#" only starts a comment at the beginning of the trimmed line; a "#" later in a
            // line stays part of the key or name.
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed

            when (indentCount) {
                0 -> {
                    require(line.endsWith(":")) {
                        "Expected book_number key at line $lineNumber: $line"
                    }
                    val value = line.dropLast(1).trim()
                    // For example, "40:" gives 40, while "Matthew:" fails here. A later key
                    // replaces the current number for all items that follow it.
                    currentBookNumber = value.toIntOrNull()
                        ?: error("Invalid book_number at line $lineNumber: $line")
                    require(currentBookNumber > 0) {
                        "book_number must be > 0 at line $lineNumber"
                    }
                }
                2 -> {
                    // A list item that appears before any key has no book to belong to, so it is
                    // rejected.
                    val bookNumber = currentBookNumber
                        ?: error("Name before book_number at line $lineNumber")
                    require(line.startsWith("- ")) {
                        "Expected list item at line $lineNumber: $line"
                    }
                    // For example, `- "1 Sam"` yields 1 Sam.
                    val name = parseScalar(line.removePrefix("- ").trim())
                    require(name.isNotEmpty()) {
                        "Empty book name at line $lineNumber"
                    }
                    abbreviations += BibleReferenceBookAbbreviation(
                        abbreviation = name,
                        language = language,
                        bookNumber = bookNumber,
                    )
                }
                else -> error("Unexpected indent $indentCount at line $lineNumber: $line")
            }
        }

        // Entries that compare equal are dropped and first occurrences keep their order, so a name
        // listed twice under one book appears once.
        return abbreviations.distinct()
    }

    // Strips surrounding double or single quotes and unescapes their contents.
    private fun parseScalar(raw: String): String =
        if (raw.length >= 2 && raw.startsWith('"') && raw.endsWith('"')) {
            // Escaped quotes are replaced before doubled backslashes; other escape sequences such
            // as \n are kept literally.
            raw.substring(1, raw.length - 1)
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
        } else if (raw.length >= 2 && raw.startsWith('\'') && raw.endsWith('\'')) {
            // Inside single quotes only a doubled '' is unescaped, giving a single '.
            raw.substring(1, raw.length - 1).replace("''", "'")
        } else {
            raw
        }
}
