/*
 * Three search modes, each stored as a fixed preference string that toPreferenceValue writes and
 * fromPreferenceValue reads back.
 */
package ua.fenvovan.mp.domain.module.selection

enum class ModuleSelectionForSearchMode {
    CURRENT,
    SELECTED,
    SET;

    fun toPreferenceValue(): String = when (this) {
        CURRENT -> PREFERENCE_CURRENT
        SELECTED -> PREFERENCE_SELECTED
        SET -> PREFERENCE_SET
    }

    companion object {
        const val PREFERENCE_CURRENT = "current"
        const val PREFERENCE_SELECTED = "selected"
        const val PREFERENCE_SET = "set"

        /**
         * Input is trimmed and lowercased before matching, so " SET " gives SET; null, blank or
         * unknown strings give null.
         */
        fun fromPreferenceValue(raw: String?): ModuleSelectionForSearchMode? = when (
            raw?.trim()?.lowercase()
        ) {
            PREFERENCE_CURRENT -> CURRENT
            PREFERENCE_SELECTED -> SELECTED
            PREFERENCE_SET -> SET
            else -> null
        }
    }
}
