/*
 * Holds named verse-sharing settings sets keyed by string id, and a fresh instance contains only
 * the main set with default settings.
 */
package ua.fenvovan.mp.domain.bible.sharing

data class VersesSharingSettingsSets(
    val sets: Map<String, VersesSharingSettings> = mapOf(
        MAIN_SET_ID to VersesSharingSettings(),
    ),
) {
    /**
     * Falls back to the main set, then to fresh defaults, so an unknown id never yields null.
     */
    fun settingsFor(setId: String): VersesSharingSettings =
        sets[setId] ?: sets[MAIN_SET_ID] ?: VersesSharingSettings()

    /**
     * Adds the text-only set only when main is the sole key; an empty map also qualifies.
     */
    fun withTextOnlySetIfNoAlternatives(): VersesSharingSettingsSets =
        if (sets.keys.any { it != MAIN_SET_ID }) {
            this
        } else {
            copy(sets = sets + (TEXT_ONLY_SET_ID to VersesSharingSettings.TEXT_ONLY))
        }

    companion object {
        const val MAIN_SET_ID = "main"
        const val TEXT_ONLY_SET_ID = "text-only"

        /**
         * Index 0 maps to set-1 and index 2 to set-3; any negative index maps to main.
         */
        fun setIdFromLegacyIndex(index: Int): String =
            if (index >= 0) "set-${index + 1}" else MAIN_SET_ID
    }
}
