package ua.fenvovan.mp.domain.module.bundle

import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconPaths

/**
 * Снимок того, как bundle-расширения (темы/стили/шрифты/TTS) используются
 * **оставшимися** модулями.
 *
 * `NONE` — все поля пусты.
 */
data class BundleExtraFileUsage(
    /** Имена тем/стилей, на которые ссылается хоть один оставшийся модуль. */
    val usedThemeOrStyleNames: Set<String> = emptySet(),
    /** Имя шрифта → имена тем, что его подключают. */
    val fontNameToThemeNames: Map<String, Set<String>> = emptyMap(),
    /**
     * Имя стиля/родителя → имена **других** стилей, что его как parent используют.
     */
    val styleNameToReferencingStyleNames: Map<String, Set<String>> = emptyMap(),
    /** set-id TTS, на которые ссылается хоть один оставшийся модуль. */
    val usedTtsSetIds: Set<String> = emptySet(),
) {
    // Имя сравнивается точно, с учётом регистра.
    fun isThemeOrStyleUsed(name: String): Boolean =
        usedThemeOrStyleNames.any { it.equals(name, ignoreCase = false) }

    /**
     * Стиль бандла упоминается оставшимися стилями как parent. Если хотя бы один
     * «выживает» (не в [deletingThemeNames]) — этот стиль-база нужен.
     */
    fun isThemeOrStyleReferencedByRemaining(styleName: String, deletingThemeNames: Set<String>): Boolean =
        styleNameToReferencingStyleNames[styleName]
            .orEmpty()
            .any { refName -> !deletingThemeNames.contains(refName) }

    /**
     * Стиль/тема бандла всё ещё нужна — либо оставшийся модуль его выбрал, либо он
     * служит базой для стиля, что остаётся после удаления бандла.
     */
    fun isThemeOrStyleStillNeeded(name: String, deletingThemeNames: Set<String>): Boolean =
        isThemeOrStyleUsed(name) || isThemeOrStyleReferencedByRemaining(name, deletingThemeNames)

    /** Шрифт бандла подключён хотя бы одной оставшейся темой. */
    fun isFontUsedByRemainingTheme(fontName: String, deletingThemeNames: Set<String>): Boolean =
        fontNameToThemeNames[fontName]
            .orEmpty()
            .any { themeName -> !deletingThemeNames.contains(themeName) }

    // Совпадение по set-id или по самому имени файла, без учёта регистра.
    fun isTtsSetUsed(fileName: String): Boolean {
        // The name is checked both as its derived set-id and as given, so an entry stored in
        // either form counts as used.
        val setId = PronunciationLexiconPaths.setIdFromClassicFileName(fileName)
        return usedTtsSetIds.any {
            // Unlike theme and style names, TTS entries match regardless of case.
            it.equals(setId, ignoreCase = true) || it.equals(fileName, ignoreCase = true)
        }
    }

    companion object {
        /**
         * With every field empty, each check on this instance returns false, so nothing counts as
         * still needed.
         */
        val NONE = BundleExtraFileUsage()
    }
}
