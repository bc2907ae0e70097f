package ua.fenvovan.mp.workspace.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Builds the settings list inside composition, because it registers an activity-result launcher.
 * Each entry pairs two strings with a lambda that draws its content from a SettingsEntryContext.
 */
@Composable
private fun settingEntries(
    state: WorkspaceSettingsState,
    langCode: String,
    onEvent: (WorkspaceSettingsEvent) -> Unit,
    /*
     * Passed to the entries that open dialogs, which report
     * through it whether their dialog is open.
     */
    onDialogOpenChanged: (Boolean) -> Unit,
): List<SettingEntry> {
    // Read once per composition. The entry lambdas capture this value, so new prefs reach them
    // only when this function runs again.
    val profilePrefs = state.prefs
    // Registered here, at the top level of the composable, so the same launcher and callback are
    // kept across recompositions. It cannot be created from inside an entry's lambda. GetContent
    // gives a null Uri when the picker is dismissed, and that null is forwarded unchanged, so
    // ImportSourceSelected must handle it.
    val importSourcePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? -> onEvent(WorkspaceSettingsEvent.ImportSourceSelected(uri)) }

    // The first string of a pair is not unique: "modules" and "biblequotes" each appear twice.
    // Code that tells entries apart needs the whole pair or the list position. Only the entries
    // given onDialogOpenChanged can report an open dialog.
    return listOf(
        SettingEntry("importB" to "B offline") { _ ->
            SettingsImportOfflineModulesContent(importSourcePickerLauncher, onEvent, onDialogOpenChanged)
        },
        SettingEntry("modules" to "rechecking") { context ->
            SettingsRecheckingModulesContent(context, onEvent)
        },
        SettingEntry("supported-formats" to "Support") { context ->
            SettingsSupportedFormatsContent(context)
        },
        SettingEntry("biblequotes" to "Bible Quotes") { context ->
            SettingsBibleQuotesContent(state, context, onEvent)
        },
        SettingEntry("biblequotes" to "flush") { context ->
            SettingsFlushBibleQuotesContent(context, onEvent, onDialogOpenChanged)
        },
        SettingEntry("modules" to "Cross-Version Report") { context ->
            SettingsCrossVersionReportOfflineContent(state, context, onEvent, onDialogOpenChanged)
        },
        SettingEntry("biblical-chapter" to "a menu") { context ->
            SettingsBiblicalChapterContent(context, onEvent)
        },
        SettingEntry("verses-sharing" to "? filter") { context ->
            SettingsVersesSharingFilterContent(context, onEvent, onDialogOpenChanged)
        },
        SettingEntry("figures" to "Fancy") { _ ->
            SettingsFancyFiguresContent(profilePrefs, onEvent)
        },
        SettingEntry("strings" to "? Strong") { _ ->
            SettingsStrongsNumbersContent(profilePrefs, onEvent)
        },
        SettingEntry("dictionaries" to "? vs") { context ->
            SettingsDictionariesVsArticlesContent(profilePrefs, context, onEvent)
        },
        SettingEntry("selected" to "ascent") { context ->
            SettingsPagingWithSelectedContent(profilePrefs, context, onEvent)
        },
        SettingEntry("balloonLimit" to "Limit balloon window") { context ->
            SettingsBalloonLimitedToWindowContent(profilePrefs, context, onEvent)
        },
        SettingEntry("balloonControl" to "control Show buttons") { context ->
            SettingsBalloonShowControlButtonsContent(profilePrefs, context, onEvent)
        },
        SettingEntry("autoMarkSelectedDictionary" to "Auto Mark Selected Dictionary") { context ->
            SettingsAutoMarkSelectedDictionaryAsPreferredContent(profilePrefs, context, onEvent)
        },
        SettingEntry("copyTappedWord" to "Copy Tapped Word") { context ->
            SettingsCopyTappedWordToClipboardContent(profilePrefs, context, onEvent)
        },
        SettingEntry("cognateStrong" to "Cognate Strong") { context ->
            SettingsShowCognateStrongNumbersContent(profilePrefs, context, onEvent)
        },
        SettingEntry("synonymousStrong" to "Synonymous Strong") { context ->
            SettingsShowSynonymousStrongNumbersContent(profilePrefs, context, onEvent)
        },
        SettingEntry("maximizedNorm" to "Maximized Bible Normalization") { context ->
            SettingsShowMaximizedBibleNormalizationButtonContent(profilePrefs, context, onEvent)
        },
        SettingEntry("versification" to "Versification") { context ->
            SettingsVersificationContent(state, context, onEvent)
        },
        SettingEntry("book order" to "Book Order") { context ->
            SettingsOrderOfBooksContent(profilePrefs, context, onEvent)
        },
        SettingEntry("interface-language" to "workspace Interface language") { context ->
            SettingsInterfaceLanguageContent(state, context, onEvent)
        },
        SettingEntry("nationalDigits" to "Use National Digits") { context ->
            SettingsUseNationalDigitsContent(profilePrefs, context, onEvent)
        },
        SettingEntry("automatic screen off" to "Automatic Screen Off") { context ->
            SettingsAutomaticScreenOffContent(state.automaticScreenOff, context, onEvent)
        },
        SettingEntry("carefully individually selected words" to "Cancel Carefully Individually Selected Words") { context: SettingsEntryContext ->
            SettingsCancelIndividualWordsSelectionContent(profilePrefs, context, onEvent)
        },
        SettingEntry("verses sharing settings" to "Verses sharing settings") { context: SettingsEntryContext ->
            SettingsOpenVersesSharingSettingsContent(context, onEvent)
        },
        SettingEntry(
            "notices hints whether all stop Never show again" to
                "notices hints Show all stop Never show again",
        ) { context: SettingsEntryContext ->
            SettingsShowAllNoticesContent(profilePrefs, context, onEvent)
        },
    )
}
