/*
 * Builds and applies remark edits: buildSavedRemark sets a remark's dates, and
 * applyToChapterMarkup merges upserts and removals into a copy of the chapter's remarks map.
 */
package ua.fenvovan.mp.domain.bible.markup

import ua.fenvovan.mp.domain.bible.content.BibleWordKey

object BibleRemarkChanges {
    /**
     * An edited remark keeps its creation date, falling back to nowIso when it had none, while the
     * modified date is set to nowIso in both branches.
     */
    fun buildSavedRemark(
        existing: BibleVerseRemark?,
        text: String,
        nowIso: String,
    ): BibleVerseRemark =
        if (existing != null) {
            BibleVerseRemark(
                text = text,
                dateCreatedIso = existing.dateCreatedIso ?: nowIso,
                dateModifiedIso = nowIso,
            )
        } else {
            BibleVerseRemark(
                text = text,
                dateCreatedIso = nowIso,
                dateModifiedIso = nowIso,
            )
        }

    fun applyToChapterMarkup(
        markup: BibleChapterMarkup,
        upserts: Map<BibleWordKey, BibleVerseRemark>,
        removals: Set<BibleWordKey>,
    ): BibleChapterMarkup {
        if (upserts.isEmpty() && removals.isEmpty()) return markup
        val remarks = markup.remarks.toMutableMap()
        // Removals run before upserts, so a key in both sets ends up holding the upserted remark.
        removals.forEach(remarks::remove)
        upserts.forEach { (key, remark) -> remarks[key] = remark }
        return markup.copy(remarks = remarks)
    }
}
