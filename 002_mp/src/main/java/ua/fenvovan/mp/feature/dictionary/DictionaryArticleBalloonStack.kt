package ua.fenvovan.mp.feature.dictionary

/** Immutable stack of dictionary article balloons; the last entry is the top. */
data class DictionaryArticleBalloonStack(
    val entries: List<DictionaryArticleBalloonRequest> = emptyList(),
) {
    /**
     * Null when the stack is empty; otherwise the most recently pushed or replaced entry.
     */
    val top: DictionaryArticleBalloonRequest?
        get() = entries.lastOrNull()

    val depth: Int
        get() = entries.size

    fun isEmpty(): Boolean = entries.isEmpty()

    /** Replaces the top entry, or pushes the first entry when empty. */
    fun replaceTop(request: DictionaryArticleBalloonRequest): DictionaryArticleBalloonStack =
        if (entries.isEmpty()) {
            DictionaryArticleBalloonStack(listOf(request))
        } else {
            // Depth stays the same: only the top is swapped, and the entries beneath it are kept
            // in order.
            DictionaryArticleBalloonStack(entries.dropLast(1) + request)
        }

    /** Pushes a nested balloon above the current top. */
    fun push(request: DictionaryArticleBalloonRequest): DictionaryArticleBalloonStack =
        DictionaryArticleBalloonStack(entries + request)

    /** Collapses the stack to a single entry. */
    fun replaceAll(request: DictionaryArticleBalloonRequest): DictionaryArticleBalloonStack =
        DictionaryArticleBalloonStack(listOf(request))

    /** Removes the top entry. */
    fun pop(): DictionaryArticleBalloonStack =
        if (entries.isEmpty()) this else DictionaryArticleBalloonStack(entries.dropLast(1))

    /**
     * Unlike pop, this drops every nested entry at once.
     */
    fun clear(): DictionaryArticleBalloonStack = DictionaryArticleBalloonStack()
}
