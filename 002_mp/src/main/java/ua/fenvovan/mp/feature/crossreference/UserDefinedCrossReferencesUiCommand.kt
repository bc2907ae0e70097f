/*
 * Lists one-off actions the cross-references feature asks its host to perform, sealed so a when
 * over them can cover every case.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface UserDefinedCrossReferencesUiCommand {
    data class UpdateProfileContent(val content: ProfilePrefs) : UserDefinedCrossReferencesUiCommand
    data object RefreshBibleWindows : UserDefinedCrossReferencesUiCommand
    data class OpenCrossReferencesForVerse(val request: CrossReferencesForVerseRequest) : UserDefinedCrossReferencesUiCommand
    data class GoToReference(val reference: BibleReference) : UserDefinedCrossReferencesUiCommand
}
