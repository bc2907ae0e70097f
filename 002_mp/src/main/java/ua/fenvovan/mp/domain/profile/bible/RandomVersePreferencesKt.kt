/*
 * Replaces a profile's random-verse preferences, normalizing their book set and chapter numbers
 * before storing them.
 */
@file:JvmName("RandomVersePreferencesKt")

package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefs

fun ProfilePrefs.withRandomVersePreferences(preferences: RandomVersePreferences): ProfilePrefs =
    copy(
        bible = bible.copy(randomVerse = preferences.normalized()),
    )
