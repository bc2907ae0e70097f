/*
 * Describes one dictionary window's content and display settings, and derives two things from
 * them: a loading request and key lists for comparing bindings. toRequest passes on only four
 * fields. reloadKey collects the other settings except windowId and pairedStrongTopic, and bindKey
 * adds pairedStrongTopic to that list. So a change in windowId alone changes neither key.
 */
package ua.fenvovan.mp.feature.dictionary.window

import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.domain.style.AppearanceStyle

data class DictionaryWindowBind(
    val windowId: String,
    val windowKind: DictionaryWindowKind,
    val moduleAbbreviation: String,
    val topic: String,
    val pairedStrongTopic: String = "",
    val appearanceStyle: AppearanceStyle,
    val useNightMode: Boolean = false,
    val reloadToken: Long = 0L,
    val contentScalePercentage: Int = 100,
    val strongNumberShowingSettings: StrongNumberShowingSettings = StrongNumberShowingSettings.DEFAULT,
    val bibleModuleAbbreviation: String = "",
    val uiLanguageCode: String = "",
    val catalogSearchMiss: Boolean = false,
) {
    /**
     * Style, night mode, scale, Strong settings and the catalog miss flag are left out of the
     * request, so those fields only reach the keys.
     */
    fun toRequest(): DictionaryWindowRequest =
        DictionaryWindowRequest(
            moduleAbbreviation = moduleAbbreviation,
            topic = topic,
            bibleModuleAbbreviation = bibleModuleAbbreviation,
            uiLanguageCode = uiLanguageCode,
        )

    // Same as reloadKey, but a change of the paired Strong topic also rebinds the window.
    fun bindKey(): List<Any> = reloadKey() + pairedStrongTopic

    /**
     * Two binds that differ only in windowId or pairedStrongTopic give equal lists here; bumping
     * reloadToken from 0 to 1 is enough to make them unequal.
     */
    fun reloadKey(): List<Any> =
        listOf(
            windowKind,
            moduleAbbreviation,
            topic,
            appearanceStyle,
            useNightMode,
            reloadToken,
            contentScalePercentage,
            strongNumberShowingSettings,
            bibleModuleAbbreviation,
            uiLanguageCode,
            catalogSearchMiss,
        )
}
