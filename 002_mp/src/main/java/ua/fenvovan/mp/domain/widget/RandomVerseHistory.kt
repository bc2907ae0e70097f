package ua.fenvovan.mp.domain.widget

/**
 * Back/forward history for the Random Verse widget (capacity [MAX_SIZE]). [cursorIndex] = current
 * item. Forward only exists when [cursorIndex] < [places]`.lastIndex`; back when `cursorIndex > 0`.
 */
data class RandomVerseHistory(
    val places: List<WidgetPlace> = emptyList(),
    val cursorIndex: Int = 0,
) {
    /**
     * An out-of-range cursor is clamped rather than failing; empty history gives null.
     */
    fun current(): WidgetPlace? =
        places.getOrNull(cursorIndex.coerceIn(0, places.lastIndex.coerceAtLeast(0)))
            .takeIf { places.isNotEmpty() }

    fun canRetreat(): Boolean = places.isNotEmpty() && cursorIndex > 0

    fun isAtTip(): Boolean = places.isEmpty() || cursorIndex >= places.lastIndex

    fun retreat(): RandomVerseHistory =
        if (!canRetreat()) this else copy(cursorIndex = cursorIndex - 1)

    /**
     * Step forward to the next item: the next entry in the recorded list, or a newly generated
     * one.
     *
     * - Still behind the tip: step to the recorded next entry (no new pick).
     * - At the tip: append [generated] and cap at [MAX_SIZE], dropping the oldest entries; a null
     *   [generated] keeps the current entry.
     *
     * Returns the new history and the resolved [WidgetPlace] (null only when the history is empty
     * and nothing was generated).
     */
    fun advance(generated: WidgetPlace?): Pair<RandomVerseHistory, WidgetPlace?> =
        when {
            places.isEmpty() ->
                if (generated == null) this to null
                else RandomVerseHistory(listOf(generated), cursorIndex = 0) to generated
            // Behind the tip, the recorded entry is replayed and generated is ignored.
            cursorIndex < places.lastIndex -> {
                val nextIndex = cursorIndex + 1
                copy(cursorIndex = nextIndex) to places[nextIndex]
            }
            generated == null -> this to places[cursorIndex]
            else -> {
                // At capacity, 100 entries plus one drops the oldest, leaving 100 with the cursor
                // at 99.
                val appended = (places + generated).takeLast(MAX_SIZE)
                RandomVerseHistory(
                    places = appended,
                    cursorIndex = appended.lastIndex,
                ) to generated
            }
        }

    fun cleared(): RandomVerseHistory = RandomVerseHistory()

    /** Keeps at most [MAX_SIZE] entries and clamps the cursor into range. */
    fun normalized(): RandomVerseHistory {
        // An empty list also resets the cursor to 0.
        if (places.isEmpty()) return RandomVerseHistory()
        val bounded = places.takeLast(MAX_SIZE)
        return copy(
            places = bounded,
            cursorIndex = cursorIndex.coerceIn(0, bounded.lastIndex),
        )
    }

    companion object {
        /** Back/forward history capacity. */
        const val MAX_SIZE: Int = 100
    }
}
