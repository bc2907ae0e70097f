package ua.fenvovan.mp.domain.profile.tts

/**
 * Form of a pronunciation override to speak; [storageKey] is its persisted value.
 */
enum class PronunciationForm(val storageKey: String) {
    /**
     * This is also the fallback for unknown or null keys, so changing a storageKey makes
     * previously saved values read back as this.
     */
    RESPELLING("respelling"),

    IPA("ipa"),

    ;

    companion object {

        /** Looks up a form by its storage key (trimmed, case-insensitive); unknown or null keys fall back to [RESPELLING]. */
        fun fromStorageKey(key: String?): PronunciationForm =
            entries.firstOrNull { it.storageKey.equals(key?.trim(), ignoreCase = true) } ?: RESPELLING
    }
}
