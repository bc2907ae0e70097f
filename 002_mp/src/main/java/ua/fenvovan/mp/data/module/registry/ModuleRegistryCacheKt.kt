/*
 * Shared helpers for the SQLite registry cache. They stamp a schema version into the metadata,
 * convert booleans to and from stored text, and flatten exception chains into one message. A fast
 * decoder reads simple JSON string arrays. Other helpers reduce a module to a single description
 * for the UI language and deduplicate module lists so the last entry per key wins. The file also
 * holds the SQL for inserting module rows and for selecting one language's modules.
 */
@file:JvmName("ModuleRegistryCacheKt")

package ua.fenvovan.mp.data.module.registry

import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryListFilter

/**
 * Written to registry_meta.schema_version by writeRegistryRows, next to the registry version.
 */
internal const val REGISTRY_CACHE_SCHEMA_VERSION = 2

private const val MATCHING_KEYS_CHUNK_SIZE = 200

internal fun Boolean.toCacheText(): String = if (this) "1" else "0"

/**
 * Accepts both the "1" written by toCacheText and "true" in any letter case; every other text,
 * including the empty string, reads as false.
 */
internal fun String.toCacheBoolean(): Boolean = this == "1" || equals("true", ignoreCase = true)

/**
 * Walks from this throwable through each cause in turn. For example, an IOException caused by an
 * EOFException gives their two toString texts joined by " <- caused by: ".
 */
internal fun Throwable.withCauses(): String {
    val messages = mutableListOf<String>()
    var current: Throwable? = this
    while (current != null) {
        messages += current.toString()
        current = current.cause
    }
    return messages.joinToString(" <- caused by: ")
}

/**
 * Decodes a plain JSON array of strings such as `["a","b"]` directly.
 *
 * Returns null for any other shape, including strings that contain escape sequences.
 */
internal fun decodePlainJsonStringArray(value: String): List<String>? {
    // Anything shorter than two characters or not wrapped in brackets is rejected, so the scan
    // below can rely on both brackets being present.
    if (value.length < 2 || value.first() != '[' || value.last() != ']') {
        return null
    }
    val result = mutableListOf<String>()
    // The scan stays strictly between the brackets: index starts just after '[' and end is the
    // position of the closing ']'.
    var index = 1
    val end = value.lastIndex
    while (index < end) {
        while (index < end && value[index].isWhitespace()) {
            index += 1
        }
        // Only whitespace was left before ']', so "[ ]" yields an empty list.
        if (index >= end) {
            return result
        }
        // Commas are skipped wherever they appear, so ["a",,"b"] and ["a" "b"] both decode to a
        // and b.
        if (value[index] == ',') {
            index += 1
            continue
        }
        // A bare value such as a number, null or a nested array rejects the whole input.
        if (value[index] != '"') {
            return null
        }
        index += 1
        val start = index
        while (index < end && value[index] != '"') {
            if (value[index] == '\\') {
                // Escape sequences are not handled here.
                return null
            }
            index += 1
        }
        // Reaching ']' before a closing quote, as in ["abc], rejects the input.
        if (index >= end) {
            return null
        }
        // The text between the quotes is taken verbatim, and index then steps past the closing
        // quote.
        result += value.substring(start, index)
        index += 1
    }
    return result
}

internal fun DownloadableModule.withUiLanguageResolvedDescription(uiLanguage: String): DownloadableModule {
    // Resolves the description for the UI language and drops the per-language list.
    val effectiveDescription = descriptionForLanguage(uiLanguage.ifBlank { null })
    return copy(
        description = effectiveDescription,
        localizedDescriptions = emptyList(),
    )
}

/**
 * Reversing before distinctBy keeps the last module for each key, and reversing again restores the
 * original order. For example, [a1, b, a2] with a1 and a2 sharing an id gives [b, a2]. A module
 * with a blank id is keyed by its kind name, abbreviation and file name instead.
 */
internal fun List<DownloadableModule>.deduplicateById(): List<DownloadableModule> =
    asReversed()
        .distinctBy { module ->
            module.id.ifBlank {
                "${module.kind.name}:${module.abbreviation}:${module.fileName}"
            }
        }
        .asReversed()

/**
 * The 21 placeholders must be bound in the listed column order, starting with row_order. Under
 * INSERT OR REPLACE, a conflicting row is replaced instead of failing the insert.
 */
internal const val INSERT_REGISTRY_MODULE_SQL =
    """INSERT OR REPLACE INTO registry_modules (
    row_order, id, kind, abbreviation, language, article_language, region, description,
    localized_descriptions_json, info_html, file_name, update_date, update_comments,
    size_text, size_bytes, hidden, license_html, is_default, dependencies_json,
    expected_paths_json, candidate_urls_json
) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"""

internal fun modulesForLanguageSql(listFilter: ModuleRegistryListFilter): String {
    // When sqlHiddenPredicate returns null, both WHERE clauses lose the hidden filter. The query
    // takes one bound argument, matched against language without regard to case. It adds modules
    // whose language is empty, and the final ORDER BY sorts the combined result by row_order.
    val hiddenPredicate = listFilter.sqlHiddenPredicate()?.let { "$it AND " }.orEmpty()
    return """
    SELECT id, kind, abbreviation, language, article_language, region, description,
           localized_descriptions_json, info_html, file_name, update_date, update_comments,
           size_text, size_bytes, hidden, license_html, is_default, dependencies_json,
           expected_paths_json, candidate_urls_json, row_order
    FROM registry_modules
    WHERE ${hiddenPredicate}language = ? COLLATE NOCASE
    UNION ALL
    SELECT id, kind, abbreviation, language, article_language, region, description,
           localized_descriptions_json, info_html, file_name, update_date, update_comments,
           size_text, size_bytes, hidden, license_html, is_default, dependencies_json,
           expected_paths_json, candidate_urls_json, row_order
    FROM registry_modules
    WHERE ${hiddenPredicate}language = ''
    ORDER BY row_order
    """.trimIndent()
}
