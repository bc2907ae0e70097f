package ua.fenvovan.mp.feature.favorite

import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Commands emitted for the favorite items UI.
 */
sealed interface FavoriteItemsUiCommand {

    /**
     * The UI should be dismissed.
     */
    data object Dismiss : FavoriteItemsUiCommand

    /**
     * Profile preferences should be persisted.
     */
    data class PersistPreferences(
        val content: ProfilePrefs,
    ) : FavoriteItemsUiCommand

    /**
     * One dictionary favorite should be opened.
     */
    data class OpenDictionaryTopic(
        val moduleAbbreviation: String,
        val topic: String,
    ) : FavoriteItemsUiCommand

    /**
     * One commentary favorite should be opened.
     */
    data class OpenCommentary(
        val moduleAbbreviation: String,
        val key: FavoriteCommentaryKey,
    ) : FavoriteItemsUiCommand

    /**
     * The given text should be shared.
     */
    data class ShareText(
        val text: String,
    ) : FavoriteItemsUiCommand
}
