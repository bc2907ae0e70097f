/*
 * Returns a new ProfilePrefs with only bible.remarkEditing replaced by copying at both levels,
 * leaving the receiver unchanged.
 */
@file:JvmName("BibleRemarkEditingPreferencesKt")

package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefs

fun ProfilePrefs.withRemarkEditingPreferences(
    preferences: BibleRemarkEditingPreferences,
): ProfilePrefs = copy(
    bible = bible.copy(remarkEditing = preferences)
)
