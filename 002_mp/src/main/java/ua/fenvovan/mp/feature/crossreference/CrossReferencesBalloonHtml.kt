package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.hyperlink.bibleHyperlinkHref
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseHtmlTypography

/**
 * Renders the cross-reference balloon as one `<p>` block per item: the target link with its
 * optional vote and module info, followed by the referenced verse HTML when one is available
 * for the item's index.
 */
fun buildCrossReferencesBalloonHtml(
    items: List<CrossReferenceInBibleTextItem>,
    showModuleInfo: Boolean,
    referencedVerseHtmlByItemIndex: Map<Int, String> = emptyMap(),
    /**
     * Non-blank → each referenced verse's HTML is marked by [BibleVerseHtmlTypography] for this
     * module. Blank → the verse HTML is emitted raw.
     */
    bibleModuleAbbreviation: String = "",
): String {
    // No items give no markup at all, not even an empty paragraph.
    if (items.isEmpty()) return ""

    return buildString {
        items.forEachIndexed { index, item ->
            append("<p>")
            // Every row whose target matches lists the abbreviations of all those rows, so the
            // same list repeats across them.
            val abbreviations = abbreviationsForSameTarget(items, item)
            val linkHref = bibleHyperlinkHref(item.targetReference)
            // Keeps the link and its vote and module suffix on one line.
            append("<nobr>")
            append("<a href='")
            append(linkHref)
            append("'")
            if (item.crossReference.userDefined) append(" class='user-defined'")
            append(">")
            append(item.label.escapeHtml())
            append("</a>")
            appendVotesAndModuleInfo(this, item.crossReference.votes, abbreviations, showModuleInfo)
            append("</nobr>")
            // Verse HTML is looked up by the item's position in items. A missing or blank entry
            // adds no line break.
            val rowContent = referencedVerseHtmlByItemIndex[index]
            if (!rowContent.isNullOrBlank()) {
                append("<br/>")
                append(if (bibleModuleAbbreviation.isBlank()) rowContent
                else BibleVerseHtmlTypography.mark(rowContent, bibleModuleAbbreviation, item.targetReference.bookNumber))
            }
            append("</p>")
        }
    }
}

/**
 * Appends the `n ` vote prefix (omitted when the votes equal 1000) and, if [showModuleInfo] is set,
 * the parenthesized source module abbreviations, both wrapped in `<small><small>`.
 */
private fun appendVotesAndModuleInfo(
    builder: StringBuilder,
    votes: Int,
    abbreviations: String,
    showModuleInfo: Boolean,
) {
    // A value of 1000 prints no number, e.g. 1000 → "" and 37 → "37 ". Without module info and
    // without a prefix, nothing is appended.
    val votePrefix = if (votes == 1000) "" else "$votes "
    if (showModuleInfo) {
        builder.append(" <small><small>$votePrefix($abbreviations)</small></small>")
    } else if (votePrefix.isNotEmpty()) {
        builder.append(" <small><small>$votePrefix</small></small>")
    }
}

/**
 * Marker label for the in-text cross-reference call-out: `[⇅N]`, followed by the count of
 * user-defined items in subscript digits when there are any.
 */
fun formatCrossReferencesBalloonMarkerText(
    itemCount: Int,
    userDefinedCount: Int,
): String {
    // A zero or negative count adds no subscript, e.g. (5, 0) → "[⇅5]" and (5, 12) → "[⇅5₁₂]".
    val subscript = userDefinedCount
        .takeIf { it > 0 }
        ?.toSubscriptDigits()
        .orEmpty()
    return "[⇅$itemCount$subscript]"
}

/**
 * Source module abbreviations of all items whose target compares equal to [item]'s target,
 * starting with [item]'s own, without duplicates, joined with ", ".
 */
private fun abbreviationsForSameTarget(
    items: List<CrossReferenceInBibleTextItem>,
    item: CrossReferenceInBibleTextItem,
): String = linkedSetOf(item.crossReference.sourceModuleAbbreviation)
    .apply {
        // The item matches itself, and the linked set drops that repeat. Insertion order keeps the
        // item's own abbreviation first, e.g. "A, B".
        items.forEach { other ->
            if (other.crossReference.compareTargetTo(item.crossReference) == 0) {
                add(other.crossReference.sourceModuleAbbreviation)
            }
        }
    }
    .joinToString(", ")

/**
 * Subscript digits U+2080-U+2089 are indexed by the digit value. Non-digit chars pass through
 * unchanged.
 */
private fun Int.toSubscriptDigits(): String {
    val subscriptDigits = "₀₁₂₃₄₅₆₇₈₉"
    // Each decimal character maps to the digit at the same index, e.g. 12 → "₁₂".
    return toString().map { ch ->
        val digit = ch - '0'
        if (digit in subscriptDigits.indices) subscriptDigits[digit] else ch
    }.joinToString("")
}

/**
 * Escapes both quote kinds as well as &, < and >, so the label is also usable inside an attribute
 * value.
 */
private fun String.escapeHtml(): String = buildString(capacity = length) {
    for (ch in this@escapeHtml) {
        when (ch) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(ch)
        }
    }
}
