/*
 * Holds the state for picking Bible modules to compare; it starts as loading with no modules and
 * default profile preferences.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs

data class BibleModulesForComparisonState(
    val loading: Boolean = true,
    val modules: List<InstalledModule> = emptyList(),
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT
)
