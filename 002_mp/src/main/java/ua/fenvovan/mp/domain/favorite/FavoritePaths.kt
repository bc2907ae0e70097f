/*
 * Builds relative storage paths for the favorites JSON files and maps a file name back to its
 * FavoriteKind. The default profile gets the bare file name under the favorites directory. Any
 * other profile has its base name from ProfilePaths prefixed to the file name. pathForProfileName
 * first turns a profile name into a profile path and then follows the same path.
 */
package ua.fenvovan.mp.domain.favorite

import ua.fenvovan.mp.domain.profile.ProfilePaths

object FavoritePaths {
    const val FAVORITES_DIRECTORY = "user/favorites"
    const val DICTIONARY_TOPICS_FILE_NAME = "favorite_dictionary_topics.json"
    const val COMMENTARIES_FILE_NAME = "favorite_commentaries.json"

    fun fileName(kind: FavoriteKind): String =
        when (kind) {
            FavoriteKind.DICTIONARY_TOPICS -> DICTIONARY_TOPICS_FILE_NAME
            FavoriteKind.COMMENTARIES -> COMMENTARIES_FILE_NAME
        }

    fun pathForProfile(
        profilePath: String,
        kind: FavoriteKind,
    ): String {
        val fileName = fileName(kind)

        // For example, a non-default profile whose base name is work, with COMMENTARIES, gives
        // user/favorites/work.favorite_commentaries.json.
        return if (ProfilePaths.isDefaultProfilePath(profilePath)) {
            "$FAVORITES_DIRECTORY/$fileName"
        } else {
            val profileName = ProfilePaths.profileBaseName(profilePath)
            "$FAVORITES_DIRECTORY/$profileName.$fileName"
        }
    }

    fun pathForProfileName(
        profileName: String,
        kind: FavoriteKind,
    ): String =
        pathForProfile(
            profilePath = ProfilePaths.profilePathForName(profileName),
            kind = kind,
        )

    /**
     * Lowercases the last path segment and matches by suffix, so profile-prefixed names such as
     * work.favorite_commentaries.json also resolve; unrecognised names give null.
     */
    fun kindFromFileName(fileName: String): FavoriteKind? =
        fileName.substringAfterLast('/').lowercase().let { name ->
            when {
                name.endsWith(DICTIONARY_TOPICS_FILE_NAME) -> FavoriteKind.DICTIONARY_TOPICS
                name.endsWith(COMMENTARIES_FILE_NAME) -> FavoriteKind.COMMENTARIES
                else -> null
            }
        }
}
