package ua.fenvovan.mp.common.locale

/**
 * Set of languages accepted as UI languages. Storage form: BCP-47 except Chinese, stored
 * as `zh-rCN`/`zh-rTW` (see [toBcp47Tag]).
 */
object AppUiLanguages {
    /** The full ordered list of supported UI-language storage codes. */
    val codes: List<String> = listOf(
        "ar", "be", "bg", "cs", "da", "de", "en", "es", "et", "fa", "fi", "fr", "he", "hu", "hy",
        "ja", "ka", "ko", "lt", "lv", "mz", "nb", "nl", "pl", "pt", "ro", "ru", "sk", "sr", "tr",
        "uk", "zh-rCN", "zh-rTW",
    )

    /**
     * Maps a supplied language code (ISO-639-1, BCP-47, or an Android resource qualifier) to an
     * exact member of [codes], or null if it is not a supported UI language. Chinese is never
     * inferred coarsely — only the `zh-rCN`/`zh-rTW` forms match, so bare `zh` returns null.
     */
    fun match(languageCode: String): String? {
        // Surrounding whitespace is ignored, and blank input matches nothing.
        val trimmed = languageCode.trim()
        if (trimmed.isEmpty()) return null

        // 1. Exact match against the storage codes.
        codes.firstOrNull { it.equals(trimmed, ignoreCase = true) }?.let { return it }

        // 2. Normalized equality, so `zh-CN` matches `zh-rCN`.
        val normalized = LanguageCodes.normalize(trimmed)
        // Both sides are normalized, so `zh_CN`, `zh-cn` and `zh-CN` all resolve to `zh-rCN`, and
        // `iw` resolves to `he`.
        codes.firstOrNull { LanguageCodes.normalize(it).equals(normalized, ignoreCase = true) }
            ?.let { return it }

        // 3. Primary-subtag fallback for non-Chinese codes only. Chinese reaches here only when
        //    steps 1 and 2 already missed (e.g. bare `zh`); it must not resolve to either CN/TW by
        //    primary subtag alone, so that case stays null.
        val primary = LanguageCodes.primary(trimmed)
        // Bare `zh` or an unsupported Chinese region has already failed steps 1 and 2, so it stops
        // here.
        if (primary == "zh") return null
        // First code sharing the primary subtag wins, so `pt-BR` yields `pt`.
        return codes.firstOrNull { LanguageCodes.primary(it) == primary }
    }

    /** Resolves the system locale language to a UI-language storage code, falling back to `en`. */
    fun resolveFromSystem(systemLanguageCode: String): String =
        match(systemLanguageCode) ?: "en"

    /** Returns the storage code as a canonical BCP-47 tag (`zh-rCN` → `zh-CN`, etc.). */
    fun toBcp47Tag(storageCode: String): String =
        LanguageCodes.normalize(storageCode)
}
