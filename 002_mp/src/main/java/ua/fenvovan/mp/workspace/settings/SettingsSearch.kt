package ua.fenvovan.mp.workspace.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.search.SearchQuery

/** Returns [rows] whose searchable texts match [query]; blank [query] returns [rows] unchanged. */
fun filterSettingsSearchRows(rows: List<SettingsSearchRow>, query: SearchQuery): List<SettingsSearchRow> =
    if (query.blank) rows else rows.filter { query.matchesAnyField(it.texts) }

/** Convenience overload accepting a raw query string (parsed via [SearchQuery.parse]). */
fun filterSettingsSearchRows(rows: List<SettingsSearchRow>, queryText: String): List<SettingsSearchRow> =
    filterSettingsSearchRows(rows, SearchQuery.parse(queryText))

/**
 * Resolves localized strings for every [SettingEntry] and [SettingsPointer] into search rows.
 * Localized titles, group titles, keywords, literal keywords and where-hints are all included
 * as searchable text; keyword strings are split on commas, trimmed, and empty parts dropped.
 */
@Composable
internal fun rememberSettingsSearchRows(
    entries: List<SettingEntry>,
    pointers: List<SettingsPointer>,
): List<SettingsSearchRow> {
    val entryRows = entries.map { entry ->
        val title = stringResource(entry.title)
        val groupTitle = stringResource(entry.group.title)
        // A missing resource or literal becomes "", which splits to [""] and is then dropped. For
        // example, "a, b," with a null literal yields ["a", "b"].
        val keywordParts = ((entry.keywords?.let { stringResource(it) } ?: "").split(',') +
            (entry.keywordsLiteral ?: "").split(','))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        SettingsSearchRow(
            id = entry.id.name,
            kind = SettingsSearchRowKind.ENTRY,
            groupId = entry.group,
            texts = listOf(title, groupTitle) + keywordParts,
        )
    }
    val pointerRows = pointers.map { pointer ->
        val title = stringResource(pointer.title)
        val hint = stringResource(pointer.whereHint)
        val keywordParts = (pointer.keywords?.let { stringResource(it) } ?: "").split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        SettingsSearchRow(
            id = pointer.id,
            kind = SettingsSearchRowKind.POINTER,
            groupId = null,
            texts = listOf(title, hint) + keywordParts,
        )
    }
    // The string lookups stay outside this block because stringResource is composable and cannot
    // run inside remember's lambda. Since the rows are data classes, the keys compare by content,
    // so the combined list is reused while all resolved texts stay equal.
    return remember(entryRows, pointerRows) { entryRows + pointerRows }
}
