/*
 * Commands the commentary-for-verse screen sends for the UI to carry out: moving to a Bible
 * reference, sharing text under a subject, storing changed profile settings, opening a URL, a
 * commentary window or a dictionary topic, and showing a message for a hyperlink that cannot be
 * followed.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface CommentaryForVerseUiCommand {
    data class GoToReference(
        val reference: BibleReference,
    ) : CommentaryForVerseUiCommand

    data class ShareText(
        val text: String,
        val subject: String,
    ) : CommentaryForVerseUiCommand

    data class UpdateProfileContent(
        val content: ProfilePrefs,
    ) : CommentaryForVerseUiCommand

    data class OpenExternalUrl(
        val url: String,
    ) : CommentaryForVerseUiCommand

    data class ShowUnsupportedHyperlink(
        val message: String,
    ) : CommentaryForVerseUiCommand

    data class OpenInCommentaryWindow(
        val moduleAbbreviation: String,
        val reference: BibleReference,
    ) : CommentaryForVerseUiCommand

    data class OpenDictionaryTopic(
        val topic: String,
    ) : CommentaryForVerseUiCommand
}
