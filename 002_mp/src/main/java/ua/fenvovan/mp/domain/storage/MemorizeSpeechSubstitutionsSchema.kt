/*
 * Holds the kind tag, schema version and default path for speech substitutions.
 */
package ua.fenvovan.mp.domain.storage

object MemorizeSpeechSubstitutionsSchema {
    const val KIND = "memorize_speech_substitutions"
    const val SCHEMA_VERSION = 1
    const val DEFAULT_PATH = "user/memorize/speech_substitutions.json"
}
