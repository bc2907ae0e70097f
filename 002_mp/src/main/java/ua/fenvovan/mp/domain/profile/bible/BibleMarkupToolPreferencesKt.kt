/*
 * Builds a new ProfilePrefs in which only bible.markupTools is replaced, using nested copy calls.
 */
@file:JvmName("BibleMarkupToolPreferencesKt")

package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefs

fun ProfilePrefs.withMarkupToolPreferences(preferences: BibleMarkupToolPreferences): ProfilePrefs =
    copy(bible = bible.copy(markupTools = preferences))
