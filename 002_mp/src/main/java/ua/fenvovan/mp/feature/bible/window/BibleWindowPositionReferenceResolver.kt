/*
 * Formats short position labels for Bible references and picks which reference a reading window
 * should treat as its current place. Both label functions use the same book-label rule: the
 * abbreviation, else the title, else no label. Driver and follower resolution pass every candidate
 * through withDefaultVerse and return the first one present in a fixed priority order.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.bible.BibleReference
import kotlin.math.abs

internal object BibleWindowPositionReferenceResolver {

    fun formatPositionLabel(
        reference: BibleReference,
        bookAbbreviation: String,
        bookTitle: String,
    ): String? {
        val bookLabel = bookLabel(bookAbbreviation, bookTitle) ?: return null
        // A null verse prints as 1, so chapter 3 with no verse gives "Jn 3:1".
        return "$bookLabel ${reference.chapterNumber}:${reference.verseNumber ?: 1}"
    }

    fun formatLongestPositionLabel(
        bookAbbreviation: String,
        bookTitle: String,
        maxChapterNumber: Int,
        maxVerseNumber: Int,
    ): String? {
        val bookLabel = bookLabel(bookAbbreviation, bookTitle) ?: return null
        // Every digit becomes 8, so a max chapter of 150 and a max verse of 176 give "Jn 888:888".
        // A max below 1 counts as one digit.
        val chapterDigits = maxChapterNumber.coerceAtLeast(1).toString().length
        val verseDigits = maxVerseNumber.coerceAtLeast(1).toString().length
        return "$bookLabel ${"8".repeat(chapterDigits)}:${"8".repeat(verseDigits)}"
    }

    private fun bookLabel(bookAbbreviation: String, bookTitle: String): String? {
        // If both the abbreviation and the title are blank, this yields null, and both label
        // functions then return null.
        val value = bookAbbreviation.ifBlank { bookTitle }
        return value.takeIf { it.isNotBlank() }
    }

    fun resolveDriverPosition(
        stateCurrentReference: BibleReference,
        autoPositionCancelledByUser: Boolean,
        resolvedScrollReference: BibleReference?,
        findActiveMatchReference: BibleReference? = null,
    ): BibleReference {
        // Priority: an active find match always wins. Next comes the state reference, unless the
        // user cancelled auto-positioning. Then comes the scroll reference, falling back to the
        // state reference when that is null.
        if (findActiveMatchReference != null) {
            return findActiveMatchReference.withDefaultVerse()
        }
        if (!autoPositionCancelledByUser) {
            return stateCurrentReference.withDefaultVerse()
        }
        return resolvedScrollReference?.withDefaultVerse()
            ?: stateCurrentReference.withDefaultVerse()
    }

    /**
     * Live place for followers. Prefers the sync follow reference when it matches the navigation
     * target while the hub reference is stale; otherwise the hub, then the follow reference, then
     * the navigation target.
     */
    fun resolveFollowerPosition(
        hubLiveReference: BibleReference?,
        syncFollowReference: BibleReference?,
        stateCurrentReference: BibleReference,
    ): BibleReference {
        val hub = hubLiveReference?.withDefaultVerse()
        val follow = syncFollowReference?.withDefaultVerse()
        val navTarget = stateCurrentReference.withDefaultVerse()
        // Example: hub at chapter 5, follow and target both at chapter 9 verse 1 of the same book.
        // The chapters are four apart, so the hub counts as stale and follow is returned. With the
        // hub at chapter 8 (adjacent), the hub wins.
        val shouldProtectNavigationTarget = hub != null &&
            follow != null &&
            !matchesChapterVerse(hub, follow) &&
            matchesChapterVerse(follow, navTarget) &&
            isHubStaleAfterNavigation(hub, follow)
        return when {
            shouldProtectNavigationTarget -> follow
            hub != null -> hub
            follow != null -> follow
            else -> navTarget
        }
    }

    private fun isHubStaleAfterNavigation(
        hubReference: BibleReference,
        syncFollowReference: BibleReference,
    ): Boolean {
        // A different book always counts as stale and the same chapter never does. Otherwise the
        // hub is stale only when it is more than one chapter away.
        if (hubReference.bookNumber != syncFollowReference.bookNumber) return true
        if (hubReference.chapterNumber == syncFollowReference.chapterNumber) return false
        return !areAdjacentChapters(hubReference.chapterNumber, syncFollowReference.chapterNumber)
    }

    private fun areAdjacentChapters(first: Int, second: Int): Boolean = abs(first - second) == 1

    /**
     * Compares only book, chapter and verse numbers; a null verse matches only another null verse.
     */
    private fun matchesChapterVerse(
        thisRef: BibleReference,
        other: BibleReference,
    ): Boolean = thisRef.bookNumber == other.bookNumber &&
        thisRef.chapterNumber == other.chapterNumber &&
        thisRef.verseNumber == other.verseNumber
}
