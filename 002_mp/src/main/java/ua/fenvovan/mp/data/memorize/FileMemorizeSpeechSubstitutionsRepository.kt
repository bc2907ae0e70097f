/*
 * Stores memorize speech substitutions as one JSON file at a fixed relative path on the injected
 * file system. Loading checks that the file exists, decodes its bytes as UTF-8 text and maps the
 * codec's decode result onto a settings load result. Saving encodes the value and writes it
 * atomically while holding the sync apply gate for that path. ensureLoaded builds on load and
 * falls back to EMPTY when the file is missing or invalid.
 */
package ua.fenvovan.mp.data.memorize

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.memorize.persistence.MemorizeSpeechSubstitutionsJsonCodec
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutions
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutionsRepository
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

private const val SUBSTITUTIONS_PATH = "user/memorize/speech_substitutions.json"

class FileMemorizeSpeechSubstitutionsRepository(
    private val fileSystem: FileSystem,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val codec: MemorizeSpeechSubstitutionsJsonCodec = MemorizeSpeechSubstitutionsJsonCodec(),
) : MemorizeSpeechSubstitutionsRepository {
    override suspend fun load(): SettingsLoadResult<MemorizeSpeechSubstitutions> {
        if (!fileSystem.exists(SUBSTITUTIONS_PATH)) {
            return SettingsLoadResult.NotFound(SUBSTITUTIONS_PATH)
        }
        val payload = fileSystem.read(SUBSTITUTIONS_PATH).decodeToString()
        // A successful decode still passes on the codec's diagnostics, and an invalid one becomes
        // Failed with the path and its diagnostics.
        return when (val decoded = codec.decode(payload, SUBSTITUTIONS_PATH)) {
            is SettingsDecodeResult.Decoded -> SettingsLoadResult.Loaded(decoded.value, decoded.diagnostics)
            is SettingsDecodeResult.Invalid -> SettingsLoadResult.Failed(SUBSTITUTIONS_PATH, decoded.diagnostics)
        }
    }

    override suspend fun save(substitutions: MemorizeSpeechSubstitutions): MemorizeSpeechSubstitutions {
        // Sync must not apply remote changes to this file while it is being written.
        return syncApplyGate.withSyncApplyHold(SUBSTITUTIONS_PATH, "memorize.editor_dirty") {
            fileSystem.writeAtomically(SUBSTITUTIONS_PATH, codec.encode(substitutions).encodeToByteArray())
            // The write finishes before the same instance it was given is returned.
            substitutions
        }
    }

    override suspend fun ensureLoaded(): MemorizeSpeechSubstitutions = when (val loaded = load()) {
        is SettingsLoadResult.Loaded -> loaded.value
        is SettingsLoadResult.NotFound,
        is SettingsLoadResult.Failed,
        -> MemorizeSpeechSubstitutions.EMPTY
    }
}
