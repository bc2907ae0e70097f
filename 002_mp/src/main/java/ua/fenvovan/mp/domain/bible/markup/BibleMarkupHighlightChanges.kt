package ua.fenvovan.mp.domain.bible.markup

import ua.fenvovan.mp.domain.bible.content.BibleWordKey

/**
 * Pure helpers for deciding and applying highlight changes of selected words.
 */
object BibleMarkupHighlightChanges {
    /**
     * Resolves the change for one word, given its current compound color index value ([currentColorIndexValue],
     * null for no highlight; see [BibleMarkupCoding.encodeColorIndexValue]) and the requested one
     * ([BibleMarkupCoding.COLOR_INDEX_VALUE_NONE] to remove). A requested value equal to the current one removes the
     * highlight when [isToggling]. Returns null when nothing changes.
     */
    fun resolveChange(
        currentColorIndexValue: Int?,
        requestedColorIndexValue: Int,
        isToggling: Boolean,
    ): Change? {
        // Null and COLOR_INDEX_VALUE_NONE both mean no highlight, so the branches below treat them
        // alike.
        val current = currentColorIndexValue ?: BibleMarkupCoding.COLOR_INDEX_VALUE_NONE
        return when {
            // Must stay before the upsert branch, or a removal request would upsert -1 as a color
            // index value.
            requestedColorIndexValue == BibleMarkupCoding.COLOR_INDEX_VALUE_NONE ->
                if (current != BibleMarkupCoding.COLOR_INDEX_VALUE_NONE) Change(remove = true) else null
            // Re-requesting the current value removes it only when toggling; otherwise the else
            // branch returns null.
            current != BibleMarkupCoding.COLOR_INDEX_VALUE_NONE && requestedColorIndexValue == current && isToggling ->
                Change(remove = true)
            current != requestedColorIndexValue -> Change(upsertColorIndexValue = requestedColorIndexValue)
            else -> null
        }
    }

    /**
     * Applies accumulated highlight changes to a chapter's markup: [removals] first, then [upserts].
     */
    fun applyToChapterMarkup(
        markup: BibleChapterMarkup,
        upserts: Map<BibleWordKey, Int>,
        removals: Set<BibleWordKey>,
    ): BibleChapterMarkup {
        // With nothing to change, the same instance is returned rather than a copy.
        if (upserts.isEmpty() && removals.isEmpty()) return markup
        val highlights = markup.highlights.toMutableMap()
        // Removals run before upserts, so a key in both sets ends up highlighted with the upsert's
        // value.
        removals.forEach { highlights.remove(it) }
        upserts.forEach { (key, colorIndexValue) -> highlights[key] = BibleWordHighlight(colorIndexValue) }
        return markup.copy(highlights = highlights)
    }

    /** One word's change — see [resolveChange]: an upsert of a color index value or a removal. */
    data class Change(
        val upsertColorIndexValue: Int? = null,
        val remove: Boolean = false,
    )
}
