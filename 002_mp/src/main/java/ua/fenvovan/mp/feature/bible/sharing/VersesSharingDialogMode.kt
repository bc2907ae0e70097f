/*
 * Maps dialog modes to sharing actions, and the settings mode copies text just as copy mode does.
 */
package ua.fenvovan.mp.feature.bible.sharing

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction

enum class VersesSharingDialogMode {
    COPY,
    SHARE,
    SETTINGS,
    ;

    fun toAction(): VersesSharingAction = when (this) {
        COPY, SETTINGS -> VersesSharingAction.COPY
        SHARE -> VersesSharingAction.SHARE
    }
}
