/*
 * Lists the action-mode submodes and maps each one to its default item ids and selected ids from
 * the per-submode id objects. The companion filters submodes by the BibleShownFeatures flags.
 * resolve uses that filter to fall back to SELECT when a requested submode is not available.
 */
package ua.fenvovan.mp.domain.profile.bible.actionmode

import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

enum class BibleActionModeSubmode {
    SELECT,
    HIGHLIGHT,
    UNDERLINE,
    ERASE,
    REMARK,
    TTS;

    fun defaultItemIds(): List<String> = when (this) {
        SELECT -> BibleActionModeSelectActionIds.DEFAULT_ITEM_IDS
        HIGHLIGHT -> BibleActionModeHighlightActionIds.DEFAULT_ITEM_IDS
        UNDERLINE -> BibleActionModeUnderlineActionIds.DEFAULT_ITEM_IDS
        TTS -> BibleActionModeTtsActionIds.DEFAULT_ITEM_IDS
        // ERASE and REMARK map to no ids, so both return empty lists.
        ERASE,
        REMARK,
        -> emptyList()
    }

    fun defaultSelectedItemIds(): List<String> = when (this) {
        SELECT -> BibleActionModeSelectActionIds.DEFAULT_SELECTED_ITEM_IDS
        HIGHLIGHT -> BibleActionModeHighlightActionIds.DEFAULT_SELECTED_ITEM_IDS
        UNDERLINE -> BibleActionModeUnderlineActionIds.DEFAULT_SELECTED_ITEM_IDS
        TTS -> BibleActionModeTtsActionIds.DEFAULT_SELECTED_ITEM_IDS
        ERASE,
        REMARK,
        -> emptyList()
    }

    companion object {
        /**
         * SELECT and TTS are always included; with showWordsHighlighting false and showRemarks
         * true the result is [SELECT, REMARK, TTS].
         */
        fun availableFor(shownFeatures: BibleShownFeatures): List<BibleActionModeSubmode> = buildList {
            add(SELECT)
            if (shownFeatures.showWordsHighlighting) {
                add(HIGHLIGHT)
                add(UNDERLINE)
                add(ERASE)
            }
            if (shownFeatures.showRemarks) {
                add(REMARK)
            }
            add(TTS)
        }

        fun resolve(
            requested: BibleActionModeSubmode,
            shownFeatures: BibleShownFeatures,
        ): BibleActionModeSubmode {
            val available = availableFor(shownFeatures)
            // Example: requesting UNDERLINE while showWordsHighlighting is false yields SELECT.
            return if (available.contains(requested)) requested else SELECT
        }
    }
}
