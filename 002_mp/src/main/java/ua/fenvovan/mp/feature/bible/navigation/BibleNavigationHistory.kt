package ua.fenvovan.mp.feature.bible.navigation

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition

/**
 * Internal state of the Bible navigation history: the [items] list of Bible positions
 * the user has jumped to, plus the [currentIndex] pointing to the current one.
 *
 * Updating the current position rewrites the current item, while an explicit jump
 * to another position appends a new item to the history.
 */
class BibleNavigationHistory(
    initial: SavedBibleNavigationHistory = SavedBibleNavigationHistory.EMPTY,
    private val takingIntoAccountModule: () -> Boolean = { true },
    private val maxSize: Int = MAX_HISTORY_SIZE,
) {
    // Copied so later edits never touch the caller's saved list.
    private val mutableItems = initial.items.toMutableList()

    // -1 means there is no current item; lower saved values collapse to it.
    var currentIndex: Int = initial.currentIndex.coerceAtLeast(-1)
        private set

    private var isAfterJump: Boolean = initial.afterJump

    init {
        // Trimming runs before the index check, so the index is validated against the trimmed
        // list.
        limitSize()

        if (mutableItems.isNotEmpty()) {
            // An out-of-range or -1 index on a non-empty list falls back to the newest item.
            if (currentIndex !in 0 until mutableItems.size) {
                currentIndex = mutableItems.lastIndex
            }
        }
    }

    fun snapshot(): SavedBibleNavigationHistory =
        SavedBibleNavigationHistory(
            currentIndex = currentIndex,
            items = mutableItems.toList(),
            afterJump = isAfterJump,
        )

    val items: List<SavedBiblePosition>
        get() = mutableItems.toList()

    val currentPosition: SavedBiblePosition?
        get() = mutableItems.getOrNull(currentIndex)

    // A single incomplete position counts as empty, so there is nothing to show as history.
    fun isEmpty(): Boolean =
        mutableItems.isEmpty() ||
                (mutableItems.size == 1 && !isFull(mutableItems[0]))

    fun isNavigationBackPossible() =
        currentIndex > 0

    // False for -1 and for the last item.
    fun isNavigationForwardPossible() =
        currentIndex in 0 until mutableItems.lastIndex

    fun getItemByOffset(offsetWhereMinusIsBack: Int): SavedBiblePosition? =
        mutableItems.getOrNull(currentIndex + offsetWhereMinusIsBack)

    /**
     * Updates the data on the current position.
     */
    fun updateCurrentPosition(currentPosition: SavedBiblePosition) {
        // Incomplete positions never reach the history.
        if (!isFull(currentPosition))
            return

        if (currentIndex in 0 until mutableItems.size) {
            // An incomplete current item is overwritten in place, never kept as a jump target.
            if (!isFull(mutableItems[currentIndex]))
                isAfterJump = false

            // If navigating from the last "jump" position, this new data gets inserted
            // after it as a new item rather than rewrite that jump position.
            if (isAfterJump) {
                val sameAsCurrent = isEqual(mutableItems[currentIndex], currentPosition)
                val sameAsNext =
                    currentIndex + 1 < mutableItems.size &&
                            isEqual(mutableItems[currentIndex + 1], currentPosition)

                if (!sameAsCurrent && !sameAsNext) {
                    // Forward items are kept here; the new item goes between the current item and
                    // them.
                    mutableItems.add(currentIndex + 1, currentPosition.copy())

                    // At the limit the oldest item is dropped, which shifts the inserted item down
                    // to the unchanged index. For example, with 100 items and index 99, the insert
                    // makes 101 items, removing index 0 leaves 100, and index 99 is the new item.
                    if (mutableItems.size <= maxSize) {
                        currentIndex++
                    } else {
                        mutableItems.removeAt(0)
                    }

                    isAfterJump = false
                }
            } else {
                // Rewriting of the current position.
                mutableItems[currentIndex] = currentPosition.copy()
            }
        }
    }

    /**
     * Saves to history a new position at which user is explicitly navigating from the current one.
     */
    fun navigateFurther(
        lastPosition: SavedBiblePosition,
        nextPosition: SavedBiblePosition
    ) {
        if (!isFull(nextPosition))
            return

        // Moving to the same place records nothing.
        if (isEqual(lastPosition, nextPosition))
            return

        // If there are no history items yet, the initial position is added to the array here.
        if (mutableItems.isEmpty() && isFull(lastPosition)) {
            mutableItems.add(lastPosition.copy())
            currentIndex = 0
            isAfterJump = false
        }

        // Stores the position being left at the current index, or appends it after a jump, before
        // the forward items are cut.
        updateCurrentPosition(lastPosition)

        // Truncate forward Bible positions if there are any and append the next position.
        if (currentIndex >= mutableItems.size)
            currentIndex = mutableItems.lastIndex

        // Keeps only items up to the current one and skips incomplete ones, so the index can end
        // up past the list end.
        val list = mutableListOf<SavedBiblePosition>()
        for (index in 0..currentIndex.coerceAtLeast(-1)) {
            if ((index in mutableItems.indices) && isFull(mutableItems[index])) {
                list.add(mutableItems[index].copy())
            }
        }

        mutableItems.clear()
        mutableItems.addAll(list)

        mutableItems.add(nextPosition.copy())

        // Same overflow rule as in updateCurrentPosition: dropping the oldest item makes the
        // unchanged index point at the appended item.
        if (mutableItems.size <= maxSize) {
            currentIndex++
        } else {
            mutableItems.removeAt(0)
        }

        // Needed when incomplete items were skipped above.
        if (currentIndex >= mutableItems.size)
            currentIndex = mutableItems.lastIndex

        // The next update then appends after the jump target instead of overwriting it.
        isAfterJump = true
    }

    /**
     * Attributes the current position to the old item if needed before navigating, then
     * navigates to the new item and returns it back.
     */
    fun navigateToItemIndex(itemIndex: Int, lastPosition: SavedBiblePosition): SavedBiblePosition =
        if (itemIndex !in 0 until mutableItems.size) {
            lastPosition
        } else {
            val targetItem = mutableItems[itemIndex]

            // Must run before the index moves, so the position being left is saved at the old
            // index.
            updateCurrentPosition(lastPosition)

            // The update may insert or drop items, so the target is looked up again.
            val targetIndex = mutableItems.indexOfFirst { it === targetItem }
            currentIndex = if (targetIndex >= 0) targetIndex else itemIndex
            // Keeps the revisited item intact; further reading is added after it.
            isAfterJump = true

            mutableItems[currentIndex].copy()
        }

    fun navigateBack(lastPosition: SavedBiblePosition): SavedBiblePosition =
        navigateToItemIndex(currentIndex - 1, lastPosition)

    fun navigateForward(lastPosition: SavedBiblePosition): SavedBiblePosition =
        navigateToItemIndex(currentIndex + 1, lastPosition)

    fun navigateBy(shiftWhereMinusIsBack: Int, lastPosition: SavedBiblePosition): SavedBiblePosition =
        navigateToItemIndex(currentIndex + shiftWhereMinusIsBack, lastPosition)

    fun clear(currentPosition: SavedBiblePosition) {
        currentIndex = 0
        mutableItems.clear()
        // Added without the completeness check; isEmpty reports true if it is incomplete.
        mutableItems.add(currentPosition.copy())
        isAfterJump = true
    }

    // A module is required only while the lambda returns true, and a null verse counts as
    // incomplete.
    fun isFull(position: SavedBiblePosition?): Boolean =
        (position != null) &&
                (!takingIntoAccountModule() || !position.moduleAbbreviation.isNullOrBlank()) &&
                (position.bookNumber != 0) &&
                (position.chapterNumber != 0) &&
                ((position.verseNumber ?: 0) != 0)

    fun isEqual(position1: SavedBiblePosition, position2: SavedBiblePosition): Boolean =
        equalsForNavigationHistory(
            position1 = position1,
            position2 = position2,
            takingIntoAccountModule = takingIntoAccountModule(),
        )

    private fun limitSize() {
        while (mutableItems.size > maxSize) {
            mutableItems.removeAt(0)
            // Keeps the same item current as the front items are dropped; if the current item
            // itself is dropped, the index ends at -1.
            currentIndex--
        }

        if (currentIndex < -1) {
            currentIndex = -1
        }
    }

    companion object {
        const val MAX_HISTORY_SIZE = 100

        fun formatItemText(
            position: SavedBiblePosition,
            bookAbbreviation: String,
            withModuleAbbreviation: Boolean,
            sharingSettings: VersesSharingSettings = VersesSharingSettings(),
        ): String {
            // A null verse is shown as 1, matching how equality treats it.
            val verse = position.verseNumber ?: 1

            // With a blank abbreviation, book 10, chapter 3 and a null verse give "10 3:1".
            val bookLabel = bookAbbreviation.ifBlank { position.bookNumber.toString() }
            val reference = "$bookLabel ${position.chapterNumber}:$verse"

            if (!withModuleAbbreviation) return reference
            val module = position.moduleAbbreviation.orEmpty()

            if (module.isBlank()) return reference

            return when {
                // If both flags are set, parentheses win.
                sharingSettings.referenceWithModuleAbbreviationInParentheses ->
                    "$reference ($module)"
                sharingSettings.referenceWithModuleAbbreviationAtTheBeginning ->
                    "$module $reference"
                else ->
                    "$reference $module"
            }
        }
    }
}

fun equalsForNavigationHistory(
    position1: SavedBiblePosition,
    position2: SavedBiblePosition,
    takingIntoAccountModule: Boolean,
): Boolean {
    if (takingIntoAccountModule &&
        position1.moduleAbbreviation.orEmpty() != position2.moduleAbbreviation.orEmpty()
    ) {
        return false
    }

    return equalsBesidesModuleAbbreviation(position1, position2)
}

fun equalsBesidesModuleAbbreviation(
    position1: SavedBiblePosition,
    position2: SavedBiblePosition,
) = position1.bookNumber == position2.bookNumber &&
        position1.chapterNumber == position2.chapterNumber &&
        (position1.verseNumber ?: 1) == (position2.verseNumber ?: 1)
