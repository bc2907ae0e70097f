/*
 * Checks automatic style selection. With both switches on, a module entry wins for its own module,
 * and a language entry covers other modules in that language. No style is chosen when neither
 * entry matches or when both switches are off. The view model opens with both switches off; the
 * test then makes six edits and queries the last persisted appearance through
 * AppearanceStyleAutoSelect.styleNameForModule.
 */
package ua.fenvovan.mp.feature.style

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.style.AppearanceStyleAutoSelect

/** Job 59: automatic style selection by module and by language, saved and applied to the windows. */
class StyleAutoSelectionTest {
    @Test
    fun moduleAndLanguageEntriesChooseTheWindowStyle() = runBlocking<Unit> {
        val viewModel = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart).appearanceStyleAutoSelectViewModel()
        viewModel.onEvent(
            AppearanceStyleAutoSelectUiEvent.Open(
                AppearanceStyleAutoSelectOpenContext(
                    appearance = ProfilePrefs.DEFAULT.appearance.copy(autoSelectByModule = false, autoSelectByLanguage = false),
                    styleNames = listOf("Material 1", "Jeans", "Red Bus"),
                    autoSelectLanguages = listOf("en", "uk"),
                    installedBibleModules = listOf("KJV" to "en"),
                    displayLanguageCode = "en",
                    defaultStyleName = "Material 1",
                ),
            ),
        )
        // Six events follow, and lastPersisted expects two commands for each one.
        viewModel.onEvent(AppearanceStyleAutoSelectUiEvent.AutoSelectByModuleChanged(true))
        viewModel.onEvent(AppearanceStyleAutoSelectUiEvent.ModuleEntryAdded("KJV"))
        viewModel.onEvent(AppearanceStyleAutoSelectUiEvent.ModuleStyleChanged("KJV", "Jeans"))
        viewModel.onEvent(AppearanceStyleAutoSelectUiEvent.AutoSelectByLanguageChanged(true))
        viewModel.onEvent(AppearanceStyleAutoSelectUiEvent.LanguageEntryAdded("uk"))
        viewModel.onEvent(AppearanceStyleAutoSelectUiEvent.LanguageStyleChanged("uk", "Red Bus"))
        val saved = lastPersisted(viewModel.commands, updates = 6)

        // KJV has its own entry, so "Jeans" is chosen even though the language "uk" maps to "Red
        // Bus".
        assertEquals("Jeans", AppearanceStyleAutoSelect.styleNameForModule(saved, "KJV", "uk"))
        // UBIO has no module entry, so the "uk" language entry applies.
        assertEquals("Red Bus", AppearanceStyleAutoSelect.styleNameForModule(saved, "UBIO", "uk"))
        // Neither a module entry nor a language entry matches, so no style is chosen.
        assertNull(AppearanceStyleAutoSelect.styleNameForModule(saved, "UBIO", "de"))
        // With both switches off, neither kind of entry is used.
        assertNull(AppearanceStyleAutoSelect.styleNameForModule(saved.copy(autoSelectByModule = false, autoSelectByLanguage = false), "KJV", "uk"))
    }

    // Each change sends PersistAppearance followed by EngageAutoSelectionForAllWindows.
    private suspend fun lastPersisted(commands: Flow<AppearanceStyleAutoSelectUiCommand>, updates: Int): AppearanceProfileContent {
        // take collects exactly two commands for each change, so six changes give 12; if one is
        // missing, the timeout fails the test.
        val all = withTimeout(5_000) { commands.take(updates * 2).toList() }
        // The last command must be the engage command, so the windows are restyled after the final
        // save.
        assertEquals(AppearanceStyleAutoSelectUiCommand.EngageAutoSelectionForAllWindows, all.last())
        // The last PersistAppearance holds the state after all six changes.
        return all.filterIsInstance<AppearanceStyleAutoSelectUiCommand.PersistAppearance>().last().appearance
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
