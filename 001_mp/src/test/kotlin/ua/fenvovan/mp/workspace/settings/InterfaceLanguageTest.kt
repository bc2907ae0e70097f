/*
 * Walks the settings view model through a language change in the localization group. A selected
 * language is only held as pending, and no command is emitted until the change is confirmed.
 * Confirming emits the persisting of prefs, then a restart, and returns to the index page.
 * Dismissing instead restores the earlier language and closes. The national digits switch is
 * persisted at once, with the language untouched.
 */
package ua.fenvovan.mp.workspace.settings

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/** Job 63: interface language (saved and restarted only after confirmation) and national digits. */
class InterfaceLanguageTest {
    @Test
    fun languageIsSavedOnlyAfterConfirmationThenRestarts() = runBlocking<Unit> {
        val settings = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart).createWorkspaceSettingsViewModel()
        settings.onEvent(WorkspaceSettingsUiEvent.Open(ProfilePrefs.DEFAULT.copy(localizationLanguage = "en")))
        settings.onEvent(WorkspaceSettingsUiEvent.GroupOpened(SettingsGroupId.LOCALIZATION))
        settings.onEvent(WorkspaceSettingsUiEvent.LocalizationLanguageSelected("zh_CN"))
        // Asking for the index page leaves the language change pending rather than saving it.
        settings.onEvent(WorkspaceSettingsUiEvent.IndexRequested)
        // The pending entry holds a resource-style code: the selected zh_CN is expected as zh-rCN.
        assertEquals("zh-rCN", settings.state.value!!.pendingLocalizationLanguage?.languageCode)
        // Silence for 200 ms is taken to mean nothing was saved before confirmation.
        assertNull(withTimeoutOrNull(200) { settings.commands.first() })

        settings.onEvent(WorkspaceSettingsUiEvent.ConfirmLocalizationLanguageChange)
        // take(2) collects the persist command and the restart, in that order. The timeout fails
        // the test if either is missing.
        val commands = withTimeout(5_000) { settings.commands.take(2).toList() }
        assertEquals("zh-rCN", (commands[0] as WorkspaceSettingsUiCommand.PersistProfilePrefs).content.localizationLanguage)
        assertEquals(WorkspaceSettingsUiCommand.RestartApp, commands[1])
        assertEquals(SettingsPage.Index, settings.state.value!!.page)
    }

    @Test
    fun rejectedLanguageIsRestoredAndDigitsAreSaved() = runBlocking<Unit> {
        val settings = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart).createWorkspaceSettingsViewModel()
        settings.onEvent(WorkspaceSettingsUiEvent.Open(ProfilePrefs.DEFAULT.copy(localizationLanguage = "en")))
        settings.onEvent(WorkspaceSettingsUiEvent.GroupOpened(SettingsGroupId.LOCALIZATION))
        settings.onEvent(WorkspaceSettingsUiEvent.LocalizationLanguageSelected("uk"))
        // Closes the page while a language is pending; dismissing the language change then drops
        // it.
        settings.onEvent(WorkspaceSettingsUiEvent.DismissRequested)
        settings.onEvent(WorkspaceSettingsUiEvent.DismissLocalizationLanguageChange)
        assertEquals("en", settings.state.value!!.profilePrefs.localizationLanguage)
        assertEquals(WorkspaceSettingsUiCommand.Dismiss, withTimeout(5_000) { settings.commands.first() })

        // The digits switch is saved as soon as it changes. The saved prefs still say en, so the
        // dismissed choice was not carried into them.
        settings.onEvent(WorkspaceSettingsUiEvent.UsingNationalDigitsChanged(true))
        val saved = withTimeout(5_000) { settings.commands.first() } as WorkspaceSettingsUiCommand.PersistProfilePrefs
        assertEquals(true, saved.content.bible.interaction.usingNationalDigits)
        assertEquals("en", saved.content.localizationLanguage)
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
