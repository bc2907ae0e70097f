/*
 * One-shot side-effect commands for the reading-place list, kept apart from its state: close the
 * screen, save profile content, or go to a Bible reference.
 */
package ua.fenvovan.mp.feature.readingplace

import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/** Команды side-effects списка мест чтения. */
sealed interface ReadingPlacesUiCommand {
    data object Dismiss : ReadingPlacesUiCommand

    data class UpdateProfileContent(
        val content: ProfilePrefs,
    ) : ReadingPlacesUiCommand

    data class NavigateToPlace(
        val reference: BibleReferenceNative,
    ) : ReadingPlacesUiCommand
}
