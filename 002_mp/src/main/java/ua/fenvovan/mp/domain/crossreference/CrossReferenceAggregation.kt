/*
 * Functions here reduce, sort and look up cross references, comparing them through their target
 * ranges and vote counts. removeRedundantCrossReferences weighs every remaining entry against the
 * others with isSecondRedundant and keeps the survivors in their original order.
 * filterCrossReferencesForVerse binary-searches a chapter's list by source verse, so that list
 * must already be sorted in the order compareSourceTo defines. removeDuplicateCrossReferences
 * relies on the natural ordering putting equal entries next to each other.
 */
package ua.fenvovan.mp.domain.crossreference

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.BibleReferenceRange
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative

/**
 * The default toCurrentRange rebuilds the target start from book, chapter, verse and module
 * abbreviation only, and keeps the original end verse.
 */
fun removeRedundantCrossReferences(
    crossReferences: MutableList<CrossReference>,
    toCurrentRange: (CrossReference) -> BibleReferenceRange = { crossReference ->
        BibleReferenceRange(BibleReference(
            crossReference.to.start.bookNumber, crossReference.to.start.chapterNumber,
            crossReference.to.start.verseNumber,
            moduleAbbreviation = crossReference.to.start.moduleAbbreviation), crossReference.to.verseNumberEnd)
    },
) {
    if (crossReferences.size <= 1)
        return

    // indices holds the positions still alive. An entry is dropped from it without advancing i, so
    // later checks only compare against survivors.
    val indices = ArrayList<Int>(crossReferences.size).apply { for (i in crossReferences.indices) add(i) }
    val normalizedRanges = ArrayList<BibleReferenceRange>(crossReferences.size).apply {
        for (i in crossReferences.indices)
            add(toCurrentRange(crossReferences[i]))
    }

    var i = 0

    while (i < indices.size) {
        val index1 = indices[i]
        val entryToCheck = normalizedRanges[index1]
        // Entry i is tested as the "second" argument against every other survivor. For two
        // identical ranges with 3 votes each, entry 0 is dropped (3 >= 3), and entry 1 then has no
        // rival left, so the later duplicate survives.
        val redundant = (indices.indices - i).any { j ->
            val index2 = indices[j]
            isSecondRedundant(normalizedRanges[index2], crossReferences[index2].votes, entryToCheck, crossReferences[index1].votes)
        }
        if (redundant)
            indices.removeAt(i)
        else
            ++i
    }

    // A copy is taken first because the list is cleared before survivors are re-added by index.
    val copyBookReferences = ArrayList<CrossReference>(crossReferences)
    crossReferences.clear()
    for (index in indices)
        crossReferences.add(copyBookReferences[index])
}

/**
 * The first entry with an equal target is replaced only when the candidate has strictly more
 * votes. The function returns true whenever the list changed.
 */
fun addIfMissingOrMoreVoted(into: MutableList<CrossReference>, candidate: CrossReference): Boolean {
    val alreadyThereIndex = into.indexOfFirst { it.compareTargetTo(candidate) == 0 }

    return if (alreadyThereIndex < 0) {
        into.add(candidate)
        true
    }
    else {
        val alreadyThere = into[alreadyThereIndex]
        if (alreadyThere.votes < candidate.votes) {
            into[alreadyThereIndex] = candidate
            true
        }
        else
            false
    }
}

fun sortCrossReferencesByRelevance(crossReferences: MutableList<CrossReference>) =
    crossReferences.sortWith { a, b ->
        val performRelevanceCheck = { b.votes.compareTo(a.votes) }
        if (performRelevanceCheck() != 0)
            performRelevanceCheck()
        else
            a.compareTargetTo(b)
    }

fun sortCrossReferencesByOrder(crossReferences: MutableList<CrossReference>) =
    crossReferences.sortWith { a, b -> a.compareTargetTo(b) }

fun sortCrossReferences(crossReferences: MutableList<CrossReference>, byRelevance: Boolean) {
    if (byRelevance)
        sortCrossReferencesByRelevance(crossReferences)
    else
        sortCrossReferencesByOrder(crossReferences)
}

// True when `second` adds nothing beyond `first`: same range with no more votes, or contained in `first`.
fun isSecondRedundant(first: BibleReferenceRange, firstVotes: Int, second: BibleReferenceRange, secondVotes: Int): Boolean {
    val assuredVotesCount = 1_000

    // A missing start verse counts as 0 in both comparisons.
    val first1VerseNumberStart = first.start.verseNumber ?: 0
    val second1VerseNumberStart = second.start.verseNumber ?: 0

    return if (
        second.start.bookNumber == first.start.bookNumber &&
        second.start.chapterNumber == first.start.chapterNumber &&
        second1VerseNumberStart == first1VerseNumberStart &&
        second.verseNumberEnd == first.verseNumberEnd
    )
        // For identical ranges, second is redundant when first has at least as many votes. An
        // entry with exactly assuredVotesCount votes takes precedence over one that does not.
        firstVotes == assuredVotesCount && secondVotes != assuredVotesCount ||
        firstVotes != assuredVotesCount && secondVotes != assuredVotesCount && firstVotes >= secondVotes ||
        firstVotes == assuredVotesCount && secondVotes == assuredVotesCount

    else if (
        first.start.bookNumber == second.start.bookNumber &&
        first.start.chapterNumber == second.start.chapterNumber &&
        first1VerseNumberStart <= second1VerseNumberStart &&
        first.verseNumberEnd > first1VerseNumberStart &&
        second.verseNumberEnd > second1VerseNumberStart &&
        first.verseNumberEnd >= second.verseNumberEnd
    )
        // The containment case ignores votes. For example, first 3–7 contains second 4–6, so
        // second is redundant. Each range must end after its start to qualify.
        true

    else
        false
}

/**
 * chapterCrossReferences must be sorted consistently with compareSourceTo, or the binary search
 * can miss matches.
 */
fun filterCrossReferencesForVerse(chapterCrossReferences: List<CrossReference>, nativeSource: BibleReferenceNative, forAllVersesInSourceRange: Boolean): List<CrossReference> {
    if (chapterCrossReferences.isEmpty())
        return emptyList()

    val searchCrossReference = CrossReference.sourceLookupKey(
        nativeSource.bookNumber, nativeSource.chapterNumber, nativeSource.verseNumber)

    val binarySearchResult = chapterCrossReferences.binarySearch { it.compareSourceTo(searchCrossReference, forAllVersesInSourceRange) }

    // binarySearch may land on any matching entry, so the code walks back to the first match and
    // then collects the contiguous run forward.
    if (binarySearchResult < 0) return emptyList()

    var i = binarySearchResult

    while (i > 0 && searchCrossReference.compareSourceTo(chapterCrossReferences[i - 1], forAllVersesInSourceRange) == 0)
        --i

    val list = mutableListOf<CrossReference>()

    while (i < chapterCrossReferences.size && searchCrossReference.compareSourceTo(chapterCrossReferences[i], forAllVersesInSourceRange) == 0)
        list += chapterCrossReferences[i++]

    return list
}

/**
 * The list is sorted first so that equal entries are adjacent. Only the first of each run of
 * compareTo-equal entries is kept.
 */
fun removeDuplicateCrossReferences(crossReferences: MutableList<CrossReference>) {
    crossReferences.sort()
    var previousItem: CrossReference? = null
    val iterator = crossReferences.iterator()
    while (iterator.hasNext()) {
        val item = iterator.next()
        if (previousItem != null && item.compareTo(previousItem) == 0)
            iterator.remove()
        else
            previousItem = item
    }
}
