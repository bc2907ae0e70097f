/*
 * Closed set of commentary search UI commands: persisting or updating profile preferences, or
 * opening an article.
 */
package ua.fenvovan.mp.feature.commentary.search

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface CommentarySearchUiCommand {
    data class PersistPreferences(val content: ProfilePrefs) : CommentarySearchUiCommand

    data class UpdateProfileContent(val content: ProfilePrefs) : CommentarySearchUiCommand

    /**
     * Opens a module's article at the given reference and passes findQuery along with it.
     */
    data class OpenArticle(
        val moduleAbbreviation: String,
        val reference: BibleReference,
        val findQuery: String,
    ) : CommentarySearchUiCommand
}
