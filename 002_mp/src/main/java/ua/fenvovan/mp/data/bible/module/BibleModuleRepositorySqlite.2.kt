package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.content.BibleModuleVerseTextTags
import ua.fenvovan.mp.domain.bible.content.containsParagraphBreakMarker
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/**
 * Returns whether SQLite table exists.
 */
internal suspend fun SqliteDatabase.hasTable(tableName: String): Boolean =
    query(
        sql = "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        bindArgs = listOf(tableName),
    ).isNotEmpty()

/**
 * Returns lowercase column names for SQLite table.
 */
internal suspend fun SqliteDatabase.tableColumns(tableName: String): Set<String> =
    query("PRAGMA table_info(${tableName.sqliteIdentifier()})")
        .map { row -> row.stringAt(1).lowercase() }
        .filter { columnName -> columnName.isNotBlank() }
        .toSet()

/**
 * Extracts module abbreviation from a Bible SQLite database path.
 */
internal fun String.moduleAbbreviationFromBibleDatabasePath(): String? {
    // Accepts both '/' and '\' separators.
    val fileName = substringAfterLast('/').substringAfterLast('\\')
    if (!ModuleStorageSchema.isBibleModuleDatabaseFileName(fileName)) {
        return null
    }

    return fileName.removeSuffix(".SQLite3").takeIf { abbreviation -> abbreviation.isNotBlank() }
}

/**
 * Validates table name for PRAGMA queries, which cannot take bound parameters.
 */
private fun String.sqliteIdentifier(): String {
    require(this.matches(SQLITE_IDENTIFIER)) { "Unsafe SQLite identifier: $this" }
    return this
}

internal fun List<String>.contentFeatures(language: String?): BibleModuleContentFeatures {
    var hasHighAsciiCharacter = false
    var hasSpaces = false
    // Only the first space-separated token of the language is matched. A listed language sets this
    // flag without scanning, and a null language never matches.
    var hasAccents = language?.substringBefore(' ') in LANGUAGES_WITH_ACCENTS
    var hasParagraphNumbers = false
    var hasPeriodsAtSentenceEnd = false
    var hasStrongNumbers = false

    for (verseText in this) {
        if (!hasStrongNumbers && verseText.contains("<S>", ignoreCase = true)) {
            hasStrongNumbers = true
        }

        if (!hasHighAsciiCharacter && verseText.any { it.code > 127 }) {
            hasHighAsciiCharacter = true
        }

        if (!hasAccents && verseText.containsAccent()) {
            hasAccents = true
        }

        if (!hasParagraphNumbers && verseText.containsParagraphBreakMarker()) {
            hasParagraphNumbers = true
        }

        // The space and period checks use text with markup removed. For example, "word <f>note</f>
        // ." becomes "word." and counts as ending with a period.
        val plainVerseText = verseText.withoutSpecialMarkers()

        if (!hasSpaces && plainVerseText.contains(" ")) {
            hasSpaces = true
        }

        if (!hasPeriodsAtSentenceEnd && plainVerseText.endsWith(".")) {
            hasPeriodsAtSentenceEnd = true
        }

        // Flags only ever turn true, so scanning can stop once all six are set.
        if (
            hasHighAsciiCharacter &&
            hasSpaces &&
            hasAccents &&
            hasParagraphNumbers &&
            hasPeriodsAtSentenceEnd &&
            hasStrongNumbers
        ) {
            break
        }
    }

    // Arguments are positional, so their order must match the constructor.
    return BibleModuleContentFeatures(
        hasHighAsciiCharacter,
        hasSpaces,
        hasAccents,
        hasParagraphNumbers,
        hasPeriodsAtSentenceEnd,
        hasStrongNumbers,
    )
}

/**
 * Order matters: non-reading tag blocks are removed with their content before the generic tag
 * strip, which would otherwise leave their inner text. Tags like t, br and pb become spaces so
 * that the words next to them don't merge.
 */
private fun String.withoutSpecialMarkers(): String =
    MARKED_PLACES_TO_REMOVE
        .fold(this) { text, regex -> text.replace(regex, "") }
        .replace(TAGS_TO_SPACE, " ")
        .replace(TAGS_TO_REMOVE, "")
        .replace(SPACES, " ")
        .replace(SPACE_BEFORE_PUNCTUATION, "$1")
        .trim()

private fun String.containsAccent(): Boolean =
    any { character ->
        character.code in 0x0300..0x036F || // Combining Diacritical Marks.
            character.code in 0x00C0..0x024F || // Latin letters with accents.
            character.code in 0x1E00..0x1EFF || // Latin extended with accents.
            character.code in 0x1F00..0x1FFF // Greek extended with accents.
    }

private val MARKED_PLACES_TO_REMOVE = BibleModuleVerseTextTags.NON_READING_TEXT_TAGS
    .map { tag ->
        val tagName = Regex.escape(tag)
        // The lazy [\s\S]*? match spans newlines and stops at the first closing tag, so text
        // between two separate blocks is kept.
        val tagRegex = Regex("<$tagName>[\\s\\S]*?</$tagName>", RegexOption.IGNORE_CASE)
        tagRegex
    }

private val TAGS_TO_SPACE =
    Regex("</?${Regex.escape("t")}>|<${Regex.escape("br")}\\s*/>|<\\s*${Regex.escape("pb")}\\s*/?\\s*>", RegexOption.IGNORE_CASE)
private val TAGS_TO_REMOVE = Regex("<[^>]+>")
private val SPACES = Regex("\\s+")
private val SPACE_BEFORE_PUNCTUATION = Regex("\\s+([.,;:!?])")
private val SQLITE_IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_]*")

private val LANGUAGES_WITH_ACCENTS =
    setOf(
        "es",
        "el",
        "tr",
        "iw",
        "pt",
        "ro",
        "sk",
        "pl",
        "cs",
    )
