package ua.fenvovan.mp.domain.commentary

/**
 * Comparison helpers for commentary module footnote markers (`" A "`,
 * `"[COM2]"`, `"36"`, ...).
 */
object FootnoteMarker {

    /**
     * Only these five pairs count as enclosing; a marker opening with any other character is left
     * as trimmed.
     */
    private val enclosingBrackets = mapOf(
        '[' to ']',
        '(' to ')',
        '{' to '}',
        '<' to '>',
        '⟨' to '⟩',
    )

    /** Exact string equality after trimming — for resolving in-text `<f>` anchors. */
    fun matchesExactly(storedMarker: String?, tappedMarker: String): Boolean {
        val tapped = tappedMarker.trim()
        // A blank tap never matches anything, not even a blank or null stored marker.
        if (tapped.isEmpty()) return false
        return storedMarker?.trim() == tapped
    }

    /** Compares the marker "core" with brackets stripped. */
    fun matchesLoosely(storedMarker: String?, tappedMarker: String): Boolean {
        val tappedCore = core(tappedMarker)
        if (tappedCore.isEmpty()) return false
        // A null stored marker gives null, which never equals the non-empty tapped core.
        return storedMarker?.let { core(it) } == tappedCore
    }

    /** Trims the marker and repeatedly strips matching enclosing bracket pairs. */
    fun core(marker: String): String {
        var result = marker.trim()
        // Nested pairs are peeled one by one, so "[(A)]" becomes "A". A lone "[" or a mismatched
        // "[A)" is kept.
        while (result.length >= 2) {
            val closing = enclosingBrackets[result.first()] ?: break
            if (result.last() != closing) break
            result = result.substring(1, result.length - 1).trim()
        }
        return result
    }
}
