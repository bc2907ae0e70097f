/*
 * Persists favorites per profile path: dictionary topics keyed by String and commentaries keyed by
 * FavoriteCommentaryKey, each loaded and saved as a FavoriteItemsState. Migration takes a
 * per-module topic map plus a timestamp string. Other methods copy, rename or delete favorites by
 * profile path, and list other profiles holding favorites of a given FavoriteKind.
 */
package ua.fenvovan.mp.domain.favorite

interface FavoriteItemsRepository {
    suspend fun loadDictionaryTopics(profilePath: String): FavoriteItemsState<String>

    suspend fun saveDictionaryTopics(
        profilePath: String,
        state: FavoriteItemsState<String>,
    ): FavoriteItemsState<String>

    suspend fun loadCommentaries(profilePath: String): FavoriteItemsState<FavoriteCommentaryKey>

    suspend fun saveCommentaries(
        profilePath: String,
        state: FavoriteItemsState<FavoriteCommentaryKey>,
    ): FavoriteItemsState<FavoriteCommentaryKey>

    suspend fun migrateDictionaryTopicsFromProfileMapIfNeeded(
        profilePath: String,
        topicsByModule: Map<String, List<String>>,
        now: String,
    ): FavoriteItemsState<String>

    suspend fun copyForProfile(sourceProfilePath: String, targetProfilePath: String)

    suspend fun renameForProfile(sourceProfilePath: String, targetProfilePath: String)

    suspend fun deleteForProfile(profilePath: String)

    suspend fun otherProfilesWithFavorites(
        kind: FavoriteKind,
        profilePath: String,
    ): List<String>
}
