/*
 * Stores each profile's favorite dictionary topics and favorite commentaries as JSON files, one
 * file per favorite kind, at paths from FavoritePaths. Reads first wait on the sync apply gate for
 * their path, while each write, copy, move and delete runs inside a gate hold tagged with a
 * per-kind reason id. Missing or undecodable files read as empty state instead of failing.
 * Profile-wide operations loop over every favorite kind, and a listing query finds other profiles
 * whose file for a kind holds at least one item.
 */
package ua.fenvovan.mp.data.favorite

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.favorite.persistence.FavoriteItemsJsonCodec
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.favorite.FavoriteItemsRepository
import ua.fenvovan.mp.domain.favorite.FavoriteItemsState
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.favorite.FavoritePaths
import ua.fenvovan.mp.domain.profile.ProfilePaths
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

class FileFavoriteItemsRepository(
    private val fileSystem: FileSystem,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val codec: FavoriteItemsJsonCodec = FavoriteItemsJsonCodec(),
) : FavoriteItemsRepository {
    override suspend fun loadDictionaryTopics(profilePath: String): FavoriteItemsState<String> {
        val path = FavoritePaths.pathForProfile(profilePath, FavoriteKind.DICTIONARY_TOPICS)
        // The wait comes before the existence check, so both the check and the read happen after
        // any apply on this path has finished.
        syncApplyGate.awaitNotApplying(path)
        if (!fileSystem.exists(path)) return FavoriteItemsState.emptyDictionary()
        val json = fileSystem.read(path).decodeToString()
        // An Invalid decode is treated like a missing file, so a corrupt file yields empty topics
        // and stays on disk until the next save overwrites it.
        return when (val decoded = codec.decodeDictionaryTopics(json, path)) {
            is SettingsDecodeResult.Decoded -> decoded.value
            is SettingsDecodeResult.Invalid -> FavoriteItemsState.emptyDictionary()
        }
    }

    override suspend fun saveDictionaryTopics(
        profilePath: String,
        state: FavoriteItemsState<String>,
    ): FavoriteItemsState<String> {
        val path = FavoritePaths.pathForProfile(profilePath, FavoriteKind.DICTIONARY_TOPICS)
        // The encode and the atomic write both run under the hold. The result is the caller's
        // state unchanged, not a re-read of the file.
        return syncApplyGate.withSyncApplyHold(path, reasonId(FavoriteKind.DICTIONARY_TOPICS)) {
            fileSystem.writeAtomically(path, codec.encodeDictionaryTopics(state).encodeToByteArray())
            state
        }
    }

    override suspend fun loadCommentaries(profilePath: String): FavoriteItemsState<FavoriteCommentaryKey> {
        val path = FavoritePaths.pathForProfile(profilePath, FavoriteKind.COMMENTARIES)
        syncApplyGate.awaitNotApplying(path)
        if (!fileSystem.exists(path)) return FavoriteItemsState.emptyCommentaries()
        val json = fileSystem.read(path).decodeToString()
        return when (val decoded = codec.decodeCommentaries(json, path)) {
            is SettingsDecodeResult.Decoded -> decoded.value
            is SettingsDecodeResult.Invalid -> FavoriteItemsState.emptyCommentaries()
        }
    }

    override suspend fun saveCommentaries(
        profilePath: String,
        state: FavoriteItemsState<FavoriteCommentaryKey>,
    ): FavoriteItemsState<FavoriteCommentaryKey> {
        val path = FavoritePaths.pathForProfile(profilePath, FavoriteKind.COMMENTARIES)
        return syncApplyGate.withSyncApplyHold(path, reasonId(FavoriteKind.COMMENTARIES)) {
            fileSystem.writeAtomically(path, codec.encodeCommentaries(state).encodeToByteArray())
            state
        }
    }

    override suspend fun migrateDictionaryTopicsFromProfileMapIfNeeded(
        profilePath: String,
        topicsByModule: Map<String, List<String>>,
        now: String,
    ): FavoriteItemsState<String> {
        val existing = loadDictionaryTopics(profilePath)
        // Migration only fills an empty store. Any stored topic keeps the file as the source of
        // truth, and an empty map has nothing to move.
        if (!existing.isEmpty || topicsByModule.isEmpty()) return existing
        val migrated = FavoriteItemsState.fromProfileTopicMap(topicsByModule, now)
        // If conversion produces no items, nothing is written and the existing empty state is
        // returned.
        if (migrated.isEmpty) return existing
        return saveDictionaryTopics(profilePath, migrated)
    }

    /**
     * Copies each kind's file byte for byte without decoding and overwrites any existing target. A
     * kind with no source file is skipped, so an older target file for that kind is left in place.
     */
    override suspend fun copyForProfile(sourceProfilePath: String, targetProfilePath: String) {
        FavoriteKind.entries.forEach { kind ->
            val source = FavoritePaths.pathForProfile(sourceProfilePath, kind)
            val target = FavoritePaths.pathForProfile(targetProfilePath, kind)
            if (fileSystem.exists(source)) {
                syncApplyGate.withSyncApplyHold(target, reasonId(kind)) {
                    val bytes = fileSystem.read(source)
                    fileSystem.writeAtomically(target, bytes)
                }
            }
        }
    }

    override suspend fun renameForProfile(sourceProfilePath: String, targetProfilePath: String) {
        FavoriteKind.entries.forEach { kind ->
            val source = FavoritePaths.pathForProfile(sourceProfilePath, kind)
            val target = FavoritePaths.pathForProfile(targetProfilePath, kind)
            if (fileSystem.exists(source)) {
                // Hold both the source and the target path while the file is moved.
                syncApplyGate.withSyncApplyHold(source, reasonId(kind)) {
                    syncApplyGate.withSyncApplyHold(target, reasonId(kind)) {
                        val bytes = fileSystem.read(source)
                        fileSystem.writeAtomically(target, bytes)
                        fileSystem.delete(source)
                    }
                }
            }
        }
    }

    override suspend fun deleteForProfile(profilePath: String) {
        FavoriteKind.entries.forEach { kind ->
            val path = FavoritePaths.pathForProfile(profilePath, kind)
            // Kinds with no file are skipped, so deleting a profile without favorites does
            // nothing.
            if (fileSystem.exists(path)) {
                syncApplyGate.withSyncApplyHold(path, reasonId(kind)) {
                    fileSystem.delete(path)
                }
            }
        }
    }

    override suspend fun otherProfilesWithFavorites(kind: FavoriteKind, profilePath: String): List<String> {
        val currentPath = FavoritePaths.pathForProfile(profilePath, kind)
        val suffix = FavoritePaths.fileName(kind)
        // Lists the favorites directory and keeps files whose name ends with this kind's file
        // name, leaving out the current profile's own file. The result is the profile names
        // derived from those files, sorted.
        return fileSystem.listFiles("user/favorites")
            .mapNotNull { meta ->
                val fileName = meta.path.substringAfterLast('/')
                if (!fileName.endsWith(suffix) || meta.path == currentPath) return@mapNotNull null
                val json = fileSystem.read(meta.path).decodeToString()
                // Files without any item key are skipped before a full decode.
                if (!json.contains("\"key\"")) return@mapNotNull null
                val hasItems = when (kind) {
                    FavoriteKind.DICTIONARY_TOPICS ->
                        when (val decoded = codec.decodeDictionaryTopics(json, meta.path)) {
                            is SettingsDecodeResult.Decoded -> !decoded.value.isEmpty
                            is SettingsDecodeResult.Invalid -> false
                        }
                    FavoriteKind.COMMENTARIES ->
                        when (val decoded = codec.decodeCommentaries(json, meta.path)) {
                            is SettingsDecodeResult.Decoded -> !decoded.value.isEmpty
                            is SettingsDecodeResult.Invalid -> false
                        }
                }
                if (!hasItems) return@mapNotNull null
                // Name mapping with a kind file name of "f.json": "f.json" itself maps to the
                // default profile's base name, "work.f.json" gives "work", and "xf.json" matches
                // the suffix but lacks the dot, so it is dropped.
                if (fileName == suffix) {
                    ProfilePaths.profileBaseName("user/profiles/default.profile.json")
                } else if (fileName.endsWith(".$suffix")) {
                    fileName.removeSuffix(".$suffix")
                } else {
                    null
                }
            }
            .sorted()
    }

    /**
     * Each kind has a fixed reason tag that is passed with every gate hold. Because the when has
     * no else branch, adding a new kind needs a new branch here.
     */
    private fun reasonId(kind: FavoriteKind): String =
        when (kind) {
            FavoriteKind.DICTIONARY_TOPICS -> "favorites.dictionary"
            FavoriteKind.COMMENTARIES -> "favorites.commentaries"
        }
}
