/*
 * Maps a Bible window tap action to a word-activation mode: OFF when tapped-word lookup is
 * disabled, otherwise TAP or DOUBLE_TAP, depending on single-tap activation.
 */
package ua.fenvovan.mp.feature.modulehtml

import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction

enum class ModuleHtmlWordActivationMode {
    TAP,
    DOUBLE_TAP,
    OFF,
    ;

    companion object {
        fun fromBibleWindowTapAction(
            tapAction: BibleWindowTapAction,
            lookupTappedAncillaryWindowWords: Boolean = true,
        ): ModuleHtmlWordActivationMode {
            if (!lookupTappedAncillaryWindowWords) return OFF
            return if (tapAction.activatesOnSingleTap()) TAP else DOUBLE_TAP
        }
    }
}
