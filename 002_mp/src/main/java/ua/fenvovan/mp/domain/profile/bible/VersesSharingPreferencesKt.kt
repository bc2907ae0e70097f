/*
 * Writes verses sharing data back into ProfilePrefs and Profile through nested data class copies,
 * touching only the bible section and leaving the receiver unchanged.
 */
@file:JvmName("VersesSharingPreferencesKt")

package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsSets
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Replaces only the settings sets; the copying and sharing set ids are kept as they were.
 */
fun ProfilePrefs.withVersesSharingSettingsSets(sets: VersesSharingSettingsSets): ProfilePrefs {
    return copy(
        bible = bible.copy(
            sharing = bible.sharing.copy(settingsSets = sets)
        )
    )
}

fun Profile.withVersesSharingPreferences(
    preferences: VersesSharingPreferences,
    action: VersesSharingAction
) = copy(
    prefs = prefs.withVersesSharingPreferences(preferences, action)
)

/**
 * Besides storing both ids and the sets, this copies the cancel-after-usage flag of the action's
 * active settings into selectionMode. With COPY the copying set's flag is applied, and with SHARE
 * the sharing set's flag is applied.
 */
fun ProfilePrefs.withVersesSharingPreferences(
    preferences: VersesSharingPreferences,
    action: VersesSharingAction
) = copy(
    bible = bible.copy(
        selectionMode = bible.selectionMode.copy(
            cancelIndividualWordsSelectionModeAfterUsage = preferences.activeSettings(action).cancelIndividualWordsSelectionModeAfterUsage
        ),
        sharing = bible.sharing.copy(
            copyingSetId = preferences.copyingSetId,
            sharingSetId = preferences.sharingSetId,
            settingsSets = preferences.sets
        )
    )
)
