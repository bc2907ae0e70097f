/*
 * Prepares remark review items for display: a count label, per-book groups and running numbers
 * within each chapter. None of these functions sorts items across chapters, so withRemarkOrders
 * needs its input already sorted by book and chapter.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import ua.fenvovan.mp.domain.bible.markup.LocatedBibleRemark

/**
 * With the filter active, 3 of 10 items gives "3/10"; otherwise it gives "10".
 */
fun formatRemarksReviewCount(filteredCount: Int, totalCount: Int, filterActive: Boolean): String {
    return if (filterActive) {
        "$filteredCount/$totalCount"
    } else {
        "$totalCount"
    }
}

/**
 * Groups come out in ascending book number, and each group keeps its items in input order. The
 * first item's title is used if it is not blank, otherwise its short name.
 */
fun List<RemarksReviewItem>.groupedByBook(): List<RemarksReviewBookGroup> {
    return groupBy(RemarksReviewItem::bookNumber)
        .entries
        .sortedBy(Map.Entry<Int, List<RemarksReviewItem>>::key)
        .map { (bookNumber, items) ->
            RemarksReviewBookGroup(
                bookNumber = bookNumber,
                bookTitle = items.firstOrNull()?.bookTitle?.takeIf(String::isNotBlank)
                    ?: items.firstOrNull()?.bookShortName
                    ?: bookNumber.toString(),
                items = items,
            )
        }
}

/**
 * Numbering restarts at 1 whenever the book or chapter differs from the previous item. For
 * example, chapters 1, 1, 2, 1 give orders 1, 2, 1, 1.
 */
fun List<RemarksReviewItem>.withRemarkOrders(): List<RemarksReviewItem> {
    if (isEmpty()) return this
    val result = ArrayList<RemarksReviewItem>(size)
    // The Int.MIN_VALUE sentinels make the first item start a new run.
    var currentBook = Int.MIN_VALUE
    var currentChapter = Int.MIN_VALUE
    var currentOrder = 0
    forEach { item ->
        if (item.bookNumber != currentBook || item.chapterNumber != currentChapter) {
            currentBook = item.bookNumber
            currentChapter = item.chapterNumber
            currentOrder = 0
        }
        currentOrder += 1
        result.add(item.copy(remarkOrder = currentOrder))
    }
    return result
}

/**
 * remarkOrder starts at 0 until withRemarkOrders replaces it.
 */
fun ua.fenvovan.mp.domain.bible.markup.LocatedBibleRemark.toReviewItemStub(
    bookShortName: String,
    bookTitle: String,
    textBefore: String,
    textAfter: String,
): RemarksReviewItem = RemarksReviewItem(
    bookNumber = bookNumber,
    chapterNumber = key.chapterNumber,
    verseNumber = key.verseNumber,
    wordNumber = key.wordNumber,
    remarkOrder = 0,
    bookShortName = bookShortName,
    bookTitle = bookTitle,
    remark = remark,
    textBefore = textBefore,
    textAfter = textAfter,
)
