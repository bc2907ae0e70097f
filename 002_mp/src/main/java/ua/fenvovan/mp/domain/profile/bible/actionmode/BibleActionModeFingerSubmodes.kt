/*
 * Stores which action-mode submode each finger count selects. The getter and the copy-based setter
 * use the same count-to-field mapping, so a submode written for a count is read back for that
 * count.
 */
package ua.fenvovan.mp.domain.profile.bible.actionmode

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BibleActionModeFingerSubmodes(
    val actionType1: BibleActionModeSubmode,
    val actionType2: BibleActionModeSubmode,
    val actionType3: BibleActionModeSubmode,
    val actionType4: BibleActionModeSubmode,
) {
    // Any finger count other than 2, 3 or 4 maps to actionType1.
    fun submodeForFingerCount(fingerCount: Int): BibleActionModeSubmode =
        when (fingerCount) {
            2 -> actionType2
            3 -> actionType3
            4 -> actionType4
            else -> actionType1
        }

    fun withSubmodeForFingerCount(
        fingerCount: Int,
        submode: BibleActionModeSubmode,
    ): BibleActionModeFingerSubmodes =
        when (fingerCount) {
            // Example: withSubmodeForFingerCount(5, TTS) replaces actionType1, so
            // submodeForFingerCount(1) and submodeForFingerCount(0) also return TTS afterwards.
            2 -> copy(actionType2 = submode)
            3 -> copy(actionType3 = submode)
            4 -> copy(actionType4 = submode)
            else -> copy(actionType1 = submode)
        }

    companion object {
        /**
         * This is a getter, so it reads the interaction defaults from ProfilePrefsDefaults on
         * every access.
         */
        val DEFAULT: BibleActionModeFingerSubmodes
            get() = ProfilePrefsDefaults.common.bible.interaction.bibleActionModeFingerSubmodes
    }
}
