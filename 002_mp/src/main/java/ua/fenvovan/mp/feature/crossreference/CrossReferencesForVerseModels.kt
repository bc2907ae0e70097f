/*
 * Builds the shareable text for a cross-reference item, and provides the count label, filtering
 * and sorting used for the cross-reference list. For sharing, the code first picks the verse text
 * with or without inline verse numbers. It then sets up a BibleVersesInfoFormatter with text
 * direction and quote rules taken from the module info, and passes the sharing settings to
 * makeVersesInfo. Filtering and sorting are separate pure functions over the item list, and the
 * count label reports their result.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfo
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfoFormatter
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings

fun crossReferencesForVerseItemVersesInfo(
    item: CrossReferencesForVerseItem,
    settings: VersesSharingSettings,
    bibleModuleAbbreviation: String,
    bookTitle: String = item.bookAbbreviation,
    bibleModuleInfo: BibleModuleInfo? = null,
): BibleVersesInfo {
    // When verse numbers are not wanted, the inline number spans are removed, so the number text
    // never reaches the formatter.
    val verseText = if (settings.copyingWithVerseNumbers) {
        item.verseHtmlText
    } else {
        verseHtmlTextWithoutInlineNumbers(item)
    }
    val formatter = BibleVersesInfoFormatter(
        bookAbbreviation = item.bookAbbreviation,
        bookName = bookTitle.ifBlank { item.bookAbbreviation },
        moduleAbbreviation = bibleModuleAbbreviation,
        rightToLeftWriting = VersesSharingCopyTextProcessor.containsHebrew(verseText),
        leftDoubleQuoteIsClosing = bibleModuleInfo?.leftDoubleQuoteIsClosingForBook(item.targetReference.bookNumber) == true,
        leftGuillemetOnTheRight = bibleModuleInfo?.leftGuillemetOnTheRightForBook(item.targetReference.bookNumber) == true,
    )
    return with(formatter) {
        makeVersesInfo(
            forceReferenceWithModuleAbbreviation = false,
            bookNumber = item.targetReference.bookNumber,
            fullChapterAndVersesReference = item.chapterAndVersesLabel,
            chapterAndVersesReferenceToAddBeforeText = item.chapterAndVersesLabel + ": ",
            versesText = verseText,
            copyVersesReferenceType = settings.copyVersesReferenceType,
            referenceWithModuleAbbreviation = settings.referenceWithModuleAbbreviation,
            referenceWithModuleAbbreviationAtTheBeginning = settings.referenceWithModuleAbbreviationAtTheBeginning,
            referenceWithModuleAbbreviationInParentheses = settings.referenceWithModuleAbbreviationInParentheses,
            mainBibleModuleAbbreviation = settings.mainBibleModuleAbbreviation.ifBlank {
                // A blank main module abbreviation falls back to the module this item was read
                // from.
                bibleModuleAbbreviation
            },
            referenceOnSeparateLine = settings.referenceOnSeparateLine,
            enclosingCitedTextIntoQuotes = settings.enclosingCitedTextIntoQuotes,
            enclosingQuotes = settings.enclosingQuotes,
        )
    }
}

private fun verseHtmlTextWithoutInlineNumbers(item: CrossReferencesForVerseItem): String {
    // If there are no number spans, the HTML is returned unchanged and is not trimmed.
    if (item.verseTextSpans.none { it.isVerseNumber }) {
        return item.verseHtmlText
    }
    val text = item.verseTextSpans
        .filterNot { it.isVerseNumber }
        .joinToString(separator = "") { it.htmlText }
    // Removing number spans can leave runs of blank lines, so any two or more newlines collapse to
    // one and the ends are trimmed, e.g. "a\n\n\nb " becomes "a\nb".
    return text.replace(Regex("\n{2,}"), "\n").trim()
}

internal fun formatCrossReferencesForVerseCount(
    filteredCount: Int,
    totalCount: Int,
    filterActive: Boolean,
    selectedCount: Int = 0,
): String {
    // Example: with the filter on, 3 of 10 items shown and 2 selected, the label is "2 / 3/10";
    // with the filter off and nothing selected, it is "10".
    val shown = if (filterActive) "$filteredCount/$totalCount" else totalCount.toString()
    return if (selectedCount > 0) "$selectedCount / $shown" else shown
}

internal fun filterCrossReferencesForVerseItems(
    items: List<CrossReferencesForVerseItem>,
    filterText: String,
): List<CrossReferencesForVerseItem> {
    val query = SearchQuery.parse(filterText)
    // A blank query returns the same list instance, not a copy.
    if (query.blank) return items
    // An item matches on its book abbreviation, chapter-and-verse label, relevance label or plain
    // verse text, not on the HTML.
    return items.filterBySearchQuery(query) { item ->
        listOf(
            item.bookAbbreviation,
            item.chapterAndVersesLabel,
            item.relevanceLabel,
            item.verseText,
        )
    }
}

internal fun sortCrossReferencesForVerseItems(
    items: List<CrossReferencesForVerseItem>,
    byRelevance: Boolean,
): List<CrossReferencesForVerseItem> {
    // Zero or one item is returned as is.
    if (items.size <= 1) return items
    return if (byRelevance) {
        // More votes come first, and ties fall back to canonical order. A missing start verse
        // counts as 0, so a whole-chapter reference comes before verse references in that chapter.
        items.sortedWith(
            compareByDescending<CrossReferencesForVerseItem> { it.crossReference.votes }
                .thenBy { it.targetReference.bookNumber }
                .thenBy { it.targetReference.chapterNumber }
                .thenBy { it.targetReference.verseNumber ?: 0 }
                .thenBy { it.targetVerseNumberEnd },
        )
    } else {
        // Canonical order is book, then chapter, then start verse (null as 0), then end verse.
        items.sortedWith(
            compareBy<CrossReferencesForVerseItem> { it.targetReference.bookNumber }
                .thenBy { it.targetReference.chapterNumber }
                .thenBy { it.targetReference.verseNumber ?: 0 }
                .thenBy { it.targetVerseNumberEnd },
        )
    }
}
