/*
 * Builds the strings a verse commentary list shows and copies: a count label, a text block for
 * copying, and a preview cut to a few sentences. It also narrows items by a parsed search query
 * over five item fields. Each function is a pure transformation of its arguments and keeps no
 * shared state.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.text.htmlToReadablePlainText

/** Default number of sentences in a commentary preview. */
const val CommentaryForVersePreviewSentenceCount = 5

/**
 * A part split off at '.' counts toward the sentence limit only if it has at least this many
 * characters.
 */
private const val CommentaryForVerseMinCharsPerSentence = 20

/** Heuristic preview length per sentence when the source has no sentence periods. */
private const val CommentaryForVerseGuessedCharsPerSentence = 20

fun formatCommentaryForVerseCount(
    filteredCount: Int,
    totalCount: Int,
    filterActive: Boolean,
    selectedCount: Int = 0,
): String {
    val body =
        when {
            // With a filter active, 3 of 10 items gives "3/10", and a selectedCount of 2 turns
            // that into "2 / 3/10".
            filterActive -> "$filteredCount/$totalCount"
            else -> totalCount.toString()
        }
    return when {
        selectedCount > 0 -> "$selectedCount / $body"
        else -> body
    }
}

fun filterCommentaryForVerseItems(
    items: List<CommentaryForVerseItem>,
    filterText: String,
): List<CommentaryForVerseItem> {
    val query = SearchQuery.parse(filterText)
    // A blank query returns the same list instance, with no filtering done.
    if (query.blank) {
        return items
    }
    return items.filterBySearchQuery(query) { item ->
        listOf(
            item.moduleAbbreviation,
            item.moduleDescription,
            item.applicabilityReference,
            item.previewText,
            item.fullPlainText,
        )
    }
}

fun formatCommentaryForVerseItemCopyText(
    item: CommentaryForVerseItem,
    showModuleDescription: Boolean,
): String {
    val header =
        buildString {
            append(item.moduleAbbreviation)
            // The description is added only when asked for and not blank, so no dangling ", "
            // appears.
            if (showModuleDescription && item.moduleDescription.isNotBlank()) {
                append(", ")
                append(item.moduleDescription)
            }
        }
    return buildString {
        appendLine(header)
        if (item.applicabilityReference.isNotBlank()) {
            appendLine(item.applicabilityReference)
        }
        append(item.fullPlainText.trim())
    }
}

fun commentaryForVersePreviewText(
    fullPlainText: String,
    maxSentences: Int = CommentaryForVersePreviewSentenceCount,
): String {
    if (fullPlainText.isBlank()) {
        return ""
    }
    val normalized =
        fullPlainText
            .replace('\n', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
    // Text with no period is cut by length, so the default of 5 sentences gives 100 characters
    // plus "...".
    if (!normalized.contains('.')) {
        val maxChars = CommentaryForVerseGuessedCharsPerSentence * maxSentences
        return if (maxChars < normalized.length) {
            normalized.take(maxChars) + "..."
        } else {
            normalized
        }
    }
    val parts = normalized.split('.')
    var count = 0
    var index = 0
    val sb = StringBuilder()
    while (index < parts.size && count < maxSentences) {
        var part = parts[index]
        // split removes the periods, so each is restored except after the last part, which came
        // after the final '.'.
        if (index < parts.size - 1) {
            part = "$part."
        }
        sb.append(part)
        // Short fragments and parts with a space as the third-to-last character, such as "... to
        // J.", are appended but not counted, so the loop reads on.
        if (part.length >= CommentaryForVerseMinCharsPerSentence &&
            part.length >= 3 &&
            !part[part.length - 3].isWhitespace()
        ) {
            count++
        }
        index++
    }
    // Non-blank parts remain, so the text was cut; the last appended part already ends in '.', making "...".
    if (index < parts.size && parts.subList(index, parts.size).any { it.isNotBlank() }) {
        sb.append("..")
    }
    // Trimming removes the leading space of the first appended part.
    return sb.toString().trim()
}

fun commentaryForVersePlainTextFromDocument(documentHtml: String): String =
    documentHtml.htmlToReadablePlainText(true)
