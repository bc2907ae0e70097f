/*
 * Stores in-text commentary preferences into a profile and picks the entries that apply to one
 * book. Saving always stores the normalized form. Resolving normalizes again, then keeps an entry
 * only if its module is installed and BookSetResolver reports that its book set contains the book.
 */
@file:JvmName("CommentaryInBibleTextPreferencesKt")

package ua.fenvovan.mp.domain.profile.commentary

import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs

fun ProfilePrefs.withCommentaryInBibleTextPreferences(
    preferences: CommentaryInBibleTextPreferences,
): ProfilePrefs =
    copy(
        commentary = commentary.copy(
            inBibleText = preferences.normalized(),
        ),
    )

fun resolveCommentaryInBibleTextEntries(
    profilePrefs: ProfilePrefs,
    installedAbbreviations: Collection<String>,
    nativeBookNumber: Int,
): List<CommentaryInBibleTextEntry> {
    // A hash set keeps each per-entry lookup fast.
    val installed = installedAbbreviations.toHashSet()
    val customBookSets = profilePrefs.bookSets.customBookSets
    // Normalizing here also covers preferences that were not saved through
    // withCommentaryInBibleTextPreferences.
    return CommentaryInBibleTextPreferences.from(profilePrefs)
        .normalized()
        .items
        .filter { entry ->
            installed.contains(entry.moduleAbbreviation) &&
                BookSetResolver.contains(nativeBookNumber, entry.bookSet, customBookSets, nativeBookNumber)
        }
}
