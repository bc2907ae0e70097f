package ua.fenvovan.mp.domain.tts.lexicon

/**
 * Relative path layout for pronunciation lexicons.
 */
object PronunciationLexiconPaths {
    /** Root directory of lexicon sets. */
    const val ROOT_DIRECTORY: String = "user/tts/lexicons"

    /** Directory holding classic settings files. */
    const val CLASSIC_SETTINGS_DIRECTORY: String = "user/settings"

    /** File suffix for per-language JSON (e.g. `en.pronunciation.json`). */
    const val FILE_SUFFIX: String = ".pronunciation.json"

    /** Classic word-enhancement file suffix. */
    const val CLASSIC_FILE_SUFFIX: String = ".word_enhancements_for_tts.json"

    /** Classic filename without a set prefix. */
    const val CLASSIC_DEFAULT_FILE_NAME: String = "word_enhancements_for_tts.json"

    /** Default set id, used when no set id is given. */
    const val DEFAULT_SET_ID: String = "Google-TTS"

    fun setDirectory(setId: String): String =
        "$ROOT_DIRECTORY/${sanitizeSetId(setId)}"

    /**
     * Example: ("Google-TTS", "en-US") gives "user/tts/lexicons/Google-TTS/en.pronunciation.json".
     */
    fun languageFile(setId: String, languageTag: String): String =
        "${setDirectory(setId)}/${normalizeLanguage(languageTag)}$FILE_SUFFIX"

    fun sanitizeSetId(setId: String): String {
        // Slashes become underscores so the id stays one directory level, and empty or all-dot ids
        // such as ".." fall back to DEFAULT_SET_ID.
        val trimmed = setId.trim().replace('/', '_').replace('\\', '_')
        return if (trimmed.isEmpty() || trimmed.all { it == '.' }) DEFAULT_SET_ID else trimmed
    }

    /**
     * Keeps only the primary subtag, so "en-US" and "pt_BR" become "en" and "pt".
     */
    fun normalizeLanguage(languageTag: String): String =
        languageTag.trim().lowercase().substringBefore('-').substringBefore('_')

    fun isClassicFileName(fileName: String): Boolean {
        val name = fileName.trim()
        // Matching ignores case.
        return name.equals(CLASSIC_DEFAULT_FILE_NAME, ignoreCase = true) ||
            name.endsWith(CLASSIC_FILE_SUFFIX, ignoreCase = true)
    }

    fun isLexiconFileName(fileName: String): Boolean =
        fileName.trim().endsWith(FILE_SUFFIX, ignoreCase = true)

    /** Parses `Google-TTS` from `Google-TTS.word_enhancements_for_tts.json` or bare file. */
    fun setIdFromClassicFileName(fileName: String): String {
        // Backslashes are unified first so Windows-style paths reduce to the bare file name.
        var name = fileName.trim().replace('\\', '/').substringAfterLast('/')
        if (name.equals(CLASSIC_DEFAULT_FILE_NAME, ignoreCase = true)) return DEFAULT_SET_ID
        val suffix = CLASSIC_FILE_SUFFIX
        if (name.endsWith(suffix, ignoreCase = true)) {
            name = name.dropLast(suffix.length)
        }
        // Also accepts a file name already in the per-language layout.
        if (name.endsWith(FILE_SUFFIX, ignoreCase = true)) {
            name = name.dropLast(FILE_SUFFIX.length)
        }
        // Strip a trailing language suffix (e.g. Google-TTS-en).
        if (!name.equals(DEFAULT_SET_ID, ignoreCase = true)) name = name.replace(Regex("-([a-zA-Z]{2,3})$"), "")
        return sanitizeSetId(name)
    }

    /** Optional language hint from filenames like `Google-TTS-en.word_enhancements_for_tts.json`. */
    fun languageHintFromClassicFileName(fileName: String): String? {
        var name = fileName.trim().replace('\\', '/').substringAfterLast('/')
        if (name.endsWith(CLASSIC_FILE_SUFFIX, ignoreCase = true)) {
            name = name.dropLast(CLASSIC_FILE_SUFFIX.length)
        }
        if (name.equals(DEFAULT_SET_ID, ignoreCase = true)) return null
        return Regex("-([a-zA-Z]{2,3})$").find(name)?.groupValues?.get(1)
            ?.let { normalizeLanguage(it) }
    }

    /**
     * Per-language lexicon file path for a classic listing path or file name;
     * the language is `und` when the name carries no hint.
     */
    fun primaryLanguageFileForClassicListing(listingPathOrFileName: String): String {
        val fileName = listingPathOrFileName.replace('\\', '/').substringAfterLast('/')
        val setId = setIdFromClassicFileName(fileName)
        // "und" is the BCP 47 code for an undetermined language.
        val lang = languageHintFromClassicFileName(fileName) ?: "und"
        return languageFile(setId, lang)
    }
}
