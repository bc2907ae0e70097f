/*
 * Declares suspend operations for loading, saving and ensuring loaded speech substitutions, with
 * loading wrapped in a SettingsLoadResult.
 */
package ua.fenvovan.mp.domain.memorize

import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

/**
 * Persistence for speech substitutions.
 */
interface MemorizeSpeechSubstitutionsRepository {
    suspend fun load(): SettingsLoadResult<MemorizeSpeechSubstitutions>

    suspend fun save(substitutions: MemorizeSpeechSubstitutions): MemorizeSpeechSubstitutions

    suspend fun ensureLoaded(): MemorizeSpeechSubstitutions
}
