/*
 * Keeps the active profile's favorite dictionary topics and commentaries in two state flows,
 * loading them from the repository and writing every change back to it. bindProfile sets the
 * profile path and loads both lists, migrating a legacy topic map when the stored topic list is
 * empty. Until bindProfile runs, reads and saves use the default profile path. Toggles, saves,
 * imports and binding run under one mutex, and each updates the flow before writing on the io
 * dispatcher. Lookups and the replace methods work on the flows without taking the lock.
 */
package ua.fenvovan.mp.feature.favorite

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.favorite.FavoriteItemsRepository
import ua.fenvovan.mp.domain.favorite.FavoriteItemsState
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.favorite.FavoriteTimestamp
import ua.fenvovan.mp.domain.profile.ProfilePaths

/** Holds Dictionary Topic and Commentary favorites for the active user profile. */
class FavoriteItemsSession(
    internal val repository: FavoriteItemsRepository,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * Lets only one of bind, toggle, save or import run at a time, so a path change cannot
     * interleave with a read-modify-write.
     */
    private val mutex = Mutex()
    /**
     * Every persist and loadOtherProfiles call uses whatever path is current when it runs.
     */
    private var profilePath: String = "user/profiles/default.profile.json"

    internal val dictionaryFlow = MutableStateFlow(FavoriteItemsState.emptyDictionary())
    internal val commentariesFlow = MutableStateFlow(FavoriteItemsState.emptyCommentaries())

    val dictionaryTopics: StateFlow<FavoriteItemsState<String>> = dictionaryFlow.asStateFlow()
    val commentaries: StateFlow<FavoriteItemsState<FavoriteCommentaryKey>> = commentariesFlow.asStateFlow()

    /** Returns true when [legacyDictionaryTopicsByModule] was migrated into this profile in this call. */
    suspend fun bindProfile(
        profilePath: String,
        legacyDictionaryTopicsByModule: Map<String, List<String>> = emptyMap(),
    ): Boolean = mutex.withLock {
        // Set before loading so that later persist calls write to the newly bound profile.
        this.profilePath = profilePath
        withContext(dispatcherProvider.io) {
            // Checked before the migrate call, which receives the same path and legacy map.
            val needsMigration = repository.loadDictionaryTopics(profilePath).isEmpty &&
                legacyDictionaryTopicsByModule.isNotEmpty()
            val dictionary = repository.migrateDictionaryTopicsFromProfileMapIfNeeded(
                profilePath,
                legacyDictionaryTopicsByModule,
                FavoriteTimestamp.now(),
            )
            dictionaryFlow.value = dictionary
            commentariesFlow.value = repository.loadCommentaries(profilePath)
            // Returns true only if the stored topics were empty, the legacy map was non-empty and
            // the resulting dictionary holds entries. For example, with no stored topics and a
            // legacy map of one module with two topics, this is true when the migrated dictionary
            // is non-empty.
            needsMigration && legacyDictionaryTopicsByModule.isNotEmpty() && !dictionary.isEmpty
        }
    }

    /**
     * Trimmed just as toggleDictionaryTopic trims, so " Grace " and "Grace" look up the same
     * entry.
     */
    fun isFavoriteDictionaryTopic(moduleAbbreviation: String, topic: String): Boolean =
        dictionaryFlow.value.isFavorite(moduleAbbreviation, topic.trim())

    fun isFavoriteCommentary(moduleAbbreviation: String, key: FavoriteCommentaryKey): Boolean =
        commentariesFlow.value.isFavorite(moduleAbbreviation, key)

    suspend fun toggleDictionaryTopic(
        moduleAbbreviation: String,
        topic: String,
    ): FavoriteItemsState<String> = mutex.withLock {
        // Reads the current flow value under the lock, so two concurrent toggles cannot both start
        // from the same old state.
        val next = dictionaryFlow.value.toggle(
            moduleAbbreviation,
            topic.trim(),
            FavoriteTimestamp.now(),
        )
        persistDictionary(next)
        next
    }

    suspend fun toggleCommentary(
        moduleAbbreviation: String,
        key: FavoriteCommentaryKey,
    ): FavoriteItemsState<FavoriteCommentaryKey> = mutex.withLock {
        val next = commentariesFlow.value.toggle(
            moduleAbbreviation,
            key,
            FavoriteTimestamp.now(),
        )
        persistCommentaries(next)
        next
    }

    /**
     * Stores the given state as is, with no merge with the current flow value.
     */
    suspend fun saveDictionary(state: FavoriteItemsState<String>): FavoriteItemsState<String> = mutex.withLock {
        persistDictionary(state)
        state
    }

    suspend fun saveCommentaries(
        state: FavoriteItemsState<FavoriteCommentaryKey>,
    ): FavoriteItemsState<FavoriteCommentaryKey> = mutex.withLock {
        persistCommentaries(state)
        state
    }

    /**
     * Changes memory only: nothing is written, no lock is taken, and a later bind or persist
     * overwrites it.
     */
    fun replaceDictionary(state: FavoriteItemsState<String>) {
        dictionaryFlow.value = state
    }

    fun replaceCommentaries(state: FavoriteItemsState<FavoriteCommentaryKey>) {
        commentariesFlow.value = state
    }

    /**
     * Passes the current path along with the kind, reading it without the lock.
     */
    suspend fun loadOtherProfiles(kind: FavoriteKind): List<String> =
        withContext(dispatcherProvider.io) {
            repository.otherProfilesWithFavorites(kind, profilePath)
        }

    suspend fun importFromProfile(kind: FavoriteKind, sourceProfileName: String, replace: Boolean) {
        mutex.withLock {
            withContext(dispatcherProvider.io) {
                when (kind) {
                    FavoriteKind.DICTIONARY_TOPICS -> {
                        // The source path is built from the profile name. mergeFrom combines it
                        // with the current state, using the replace flag.
                        val other = repository.loadDictionaryTopics(
                            ProfilePaths.profilePathForName(sourceProfileName),
                        )
                        val merged = dictionaryFlow.value.mergeFrom(other, replace)
                        persistDictionary(merged)
                    }
                    FavoriteKind.COMMENTARIES -> {
                        val other = repository.loadCommentaries(
                            ProfilePaths.profilePathForName(sourceProfileName),
                        )
                        val merged = commentariesFlow.value.mergeFrom(other, replace)
                        persistCommentaries(merged)
                    }
                }
            }
        }
    }

    internal suspend fun persistDictionary(state: FavoriteItemsState<String>) {
        // The flow is updated before the write, so if saving throws, the flow already shows the
        // new state.
        dictionaryFlow.value = state
        withContext(dispatcherProvider.io) {
            repository.saveDictionaryTopics(profilePath, state)
        }
    }

    internal suspend fun persistCommentaries(state: FavoriteItemsState<FavoriteCommentaryKey>) {
        commentariesFlow.value = state
        withContext(dispatcherProvider.io) {
            repository.saveCommentaries(profilePath, state)
        }
    }
}
