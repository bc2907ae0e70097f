/*
 * Lists the file kinds an import can classify, and decides for each kind whether it is supported
 * and whether it needs an app restart for modules, fonts or settings.
 */
package ua.fenvovan.mp.domain.importpath

enum class ImportKind {
    BIBLE_MODULE,
    DICTIONARY_MODULE,
    COMMENTARY_MODULE,
    CROSS_REFERENCE_MODULE,
    SUBHEADINGS_MODULE,
    DEVOTION_MODULE,
    READING_PLAN_MODULE,
    CUSTOM_READING_PLAN,
    READING_PLAN_PROGRESS,
    VERSIFICATION_YAML,
    BUNDLE_MARKER,
    MARKUP,
    USER_CROSS_REFERENCES,
    NOTES,
    NOTES_FOLDER_MARKER,
    ANNOTATIONS,
    MEMORIZE,
    CLASSIC_BOOKMARKS,
    TTS_PRONUNCIATION,
    CLASSIC_WORD_ENHANCEMENTS,
    STYLE,
    CLASSIC_THEME,
    STYLE_ASSET,
    FONT,
    PROFILE,
    PROFILE_SNAPSHOT,
    CLASSIC_SETTINGS,
    ABBREVIATIONS,
    EXTRA_MODULE_REGISTRY,
    OMITTED,
    UNSUPPORTED,
    ;

    /**
     * OMITTED and UNSUPPORTED are the only kinds rejected here; every other kind counts as
     * supported.
     */
    val isSupported: Boolean
        get() = this != UNSUPPORTED && this != OMITTED

    /**
     * Null means no restart is needed; for example NOTES or MARKUP return null, while FONT returns
     * FONTS.
     */
    val restartReason: ImportRestartReason?
        get() = when (this) {
            BIBLE_MODULE,
            DICTIONARY_MODULE,
            COMMENTARY_MODULE,
            CROSS_REFERENCE_MODULE,
            SUBHEADINGS_MODULE,
            DEVOTION_MODULE,
            READING_PLAN_MODULE,
            CUSTOM_READING_PLAN,
            VERSIFICATION_YAML,
            BUNDLE_MARKER,
            -> ImportRestartReason.MODULES

            FONT -> ImportRestartReason.FONTS

            PROFILE,
            PROFILE_SNAPSHOT,
            CLASSIC_SETTINGS,
            -> ImportRestartReason.SETTINGS

            else -> null
        }

    /**
     * True exactly for the kinds that are mapped to a restart reason above.
     */
    val suggestsRestart: Boolean
        get() = restartReason != null
}
