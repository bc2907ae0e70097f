/*
 * Holds a profile, the selectable commentary modules and a loading flag for the module list.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.profile.ProfilePrefs

data class CommentaryModulesForVerseState(
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,
    val modules: List<CommentaryModuleSelectionEntry> = emptyList(),
    val loading: Boolean = false,
)
