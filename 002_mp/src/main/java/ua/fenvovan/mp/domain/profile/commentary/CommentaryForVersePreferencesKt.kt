/*
 * Returns a ProfilePrefs copy with commentary.forVerse replaced and the other commentary fields
 * kept.
 */
@file:JvmName("CommentaryForVersePreferencesKt")

package ua.fenvovan.mp.domain.profile.commentary

import ua.fenvovan.mp.domain.profile.ProfilePrefs

fun ProfilePrefs.withCommentaryForVersePreferences(
    preferences: CommentaryForVersePreferences,
): ProfilePrefs = copy(commentary = commentary.copy(forVerse = preferences))
