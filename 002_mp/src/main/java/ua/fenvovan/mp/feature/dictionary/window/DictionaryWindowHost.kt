/*
 * Connects a per-window dictionary view model to DictionaryWindowScreen. The composable sends the
 * view model a Bind event whenever the bind key changes and a TTS sync whenever preferences
 * change. It collects the view model's one-shot commands through DictionaryWindowCommandCollector
 * and renders the collected state. Two objects are shared across these paths. The link tap tracker
 * is used by both the screen and the command collector. The unsupported-hyperlink message state is
 * set by the collector and cleared by the alert dialog shown at the end.
 */
package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.intl.Locale
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.di.DictionaryWindowFeatureDependencies
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionUiProps
import ua.fenvovan.mp.feature.dictionary.DictionaryLinkTapTracker
import ua.fenvovan.mp.feature.module.languageCodeDisplayName
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.feature.tts.ttsLanguageMenuSummary
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_language_unspecified
import ua.fenvovan.mp.shared.generated.resources.label_default_tts_engine
import ua.fenvovan.mp.shared.generated.resources.label_default_tts_voice

/**
 * Stateful dictionary article renderer for a workspace window.
 * [actions] holds navigation callbacks.
 * [modifier] is passed to the window screen.
 */
@Composable
fun DictionaryWindowHost(
    dependencies: DictionaryWindowFeatureDependencies,
    windowId: String,
    windowKind: DictionaryWindowKind,
    moduleAbbreviation: String,
    topic: String,
    pairedStrongTopic: String = "",
    pairedTopicNavigationHistory: SavedPairedTopicNavigationHistory = SavedPairedTopicNavigationHistory.EMPTY,
    modifier: Modifier = Modifier,
    reloadToken: Long = 0L,
    contentScalePercentage: Int = 100,
    contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int?) -> Unit = {},
    onContentScaleCommitted: (Int) -> Unit = {},
    strongNumberShowingSettings: StrongNumberShowingSettings = StrongNumberShowingSettings.DEFAULT,
    bibleModuleAbbreviation: String = "",
    uiLanguageCode: String = "",
    catalogSearchMiss: Boolean = false,
    isFavoriteTopic: Boolean = false,
    isPreferredModule: Boolean = false,
    isPrimaryDictionaryWindow: Boolean = false,
    controlPanelPlacement: ControlPanelPlacement? = ControlPanelPlacement.BOTTOM,
    isMaximized: Boolean = false,
    controlButtonArrangement: DictionaryWindowControlButtonArrangement =
        DictionaryWindowControlButtonIds.defaultArrangement(),
    windowTypeMenuProps: DictionaryWindowTypeMenuProps? = null,
    moduleQuickSelectionInput: WindowModuleQuickSelectionInput? = null,
    ttsPreferences: TtsProfileContent = TtsProfileContent.DEFAULT,
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    actions: DictionaryWindowHostActions = DictionaryWindowHostActions(),
) {
    // Remembered per dependencies and windowId, so recompositions reuse one view model, and a new
    // window id fetches a different one.
    val viewModel =
        remember(dependencies, windowId) {
            dependencies.viewModelForWindow(windowId)
        }
    // Each new state value emitted by the view model triggers a recomposition of this host.
    val state by viewModel.state.collectAsState()
    val appearanceStyle = LocalAppearanceStyle.current
    // Only the NIGHT workspace mode counts as night, and every other appearance mode gives false.
    val isNightMode = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT
    val uriHandler = LocalUriHandler.current
    // The MutableState object is kept separately from the delegated var below because the command
    // collector needs the state holder itself to write into it.
    val unsupportedHyperlinkMessageState = remember { mutableStateOf<String?>(null) }
    var unsupportedHyperlinkMessage by unsupportedHyperlinkMessageState
    // Remembered without keys, so the same tracker survives window id changes. Anchors the screen
    // records on taps are read back when an OpenDictionaryTopic command arrives.
    val linkTapTracker = remember { DictionaryLinkTapTracker() }
    // Rebuilt on every recomposition, but only a change in its bindKey() causes the Bind event
    // below to be sent again.
    val bind = DictionaryWindowBind(
        windowId,
        windowKind,
        moduleAbbreviation,
        topic,
        pairedStrongTopic,
        appearanceStyle,
        isNightMode,
        reloadToken,
        contentScalePercentage,
        strongNumberShowingSettings,
        bibleModuleAbbreviation,
        uiLanguageCode,
        catalogSearchMiss,
    )
    // A change of key cancels the previous effect and sends one Bind event with the latest bind.
    LaunchedEffect(bind.bindKey()) {
        viewModel.onEvent(DictionaryWindowUiEvent.Bind(bind))
    }
    // Keyed on the preferences value, so an equal profile on recomposition sends nothing, while a
    // changed one is re-sent.
    LaunchedEffect(ttsPreferences) {
        viewModel.onEvent(DictionaryWindowUiEvent.SyncTtsPreferences(ttsPreferences))
    }
    // Keyed on the view model only, so the collector keeps the URI handler and window id from
    // when this effect started; the actions are the latest ones for every command. It restarts only when the view model changes, which also
    // happens when windowId changes.
    val latestActions by rememberUpdatedState(actions)
    LaunchedEffect(viewModel) {
        // Collection lasts until the effect is cancelled, either by leaving composition or by the
        // view model key changing.
        viewModel.commands.collect { command ->
            DictionaryWindowCommandCollector(
                actions = latestActions,
                uriHandler = uriHandler,
                linkTapTracker = linkTapTracker,
                windowId = windowId,
                unsupportedHyperlinkMessage = unsupportedHyperlinkMessageState,
            ).emit(command)
        }
    }
    // The locale tag is read on every recomposition, but its primary code is recomputed only when
    // the tag changes.
    val uiLanguageDisplayCode = Locale.current.toLanguageTag()
    val uiLanguagePrimary = remember(uiLanguageDisplayCode) {
        LanguageCodes.primary(uiLanguageDisplayCode)
    }
    // Used as the display name when a language code is blank.
    val unspecifiedLanguageLabel =
        stringResource(Res.string.export_into_commentary_module_language_unspecified)
    // Rebuilt on every recomposition. With a null provider, names are resolved from the language
    // code and the current UI locale tag alone.
    val languageDisplayNameFor = { languageCode: String ->
        languageCodeDisplayName(
            languageCode = languageCode,
            displayLanguageCode = uiLanguageDisplayCode,
            provider = null,
            blankLabel = unspecifiedLanguageLabel,
        )
    }
    // A null control panel placement or word activation mode falls back to BOTTOM or DOUBLE_TAP. A
    // null committed scale from the screen is dropped, so onContentScaleCommitted only ever
    // receives a real percentage.
    DictionaryWindowScreen(
        state = state,
        baseUrl = dependencies.htmlBaseUrl,
        pairedTopicNavigationHistory = pairedTopicNavigationHistory,
        modifier = modifier,
        linkTapTracker = linkTapTracker,
        windowTypeMenuProps = windowTypeMenuProps,
        controlPanelPlacement = controlPanelPlacement ?: ControlPanelPlacement.BOTTOM,
        isMaximized = isMaximized,
        isFavoriteTopic = isFavoriteTopic,
        isPreferredModule = isPreferredModule,
        isPrimaryDictionaryWindow = isPrimaryDictionaryWindow,
        controlButtonArrangement = controlButtonArrangement,
        contentScalePercentage = contentScalePercentage,
        contentScalePreviewPercentage = contentScalePreviewPercentage,
        pinchChangesContentScale = pinchChangesContentScale,
        onContentScalePreviewChanged = onContentScalePreviewChanged,
        onContentScaleCommitted = { percentage -> percentage?.let(onContentScaleCommitted) },
        moduleQuickSelection = moduleQuickSelectionInput?.let {
            // Built only when quick-selection input exists. Its callbacks come straight from
            // actions, not from latestActions, so they update on recomposition.
            WindowModuleQuickSelectionUiProps(
                input = it,
                onModuleSelected = actions.onModuleSelected,
                onDownloadMore = actions.onDownloadMoreModules,
                onOpenFullPicker = actions.onModuleLongClick,
            )
        },
        onModuleClick = actions.onModuleClick,
        onControlButtonsConfigure = actions.onControlButtonsConfigure,
        onControlButtonLongClick = actions.onControlButtonLongClick,
        onControlButtonBoundsInWindowChanged = actions.onControlButtonBoundsInWindowChanged,
        ttsLanguageSummary = ttsLanguageMenuSummary(
            preference = state.ttsLanguagePreference,
            uiLanguageCode = uiLanguagePrimary,
            languageDisplayNameFor = languageDisplayNameFor,
        ),
        ttsEngineName = viewModel.ttsEngineName(stringResource(Res.string.label_default_tts_engine)),
        ttsVoiceName = viewModel.ttsVoiceName(stringResource(Res.string.label_default_tts_voice)),
        ttsShowEngineSelection = viewModel.ttsShowEngineSelection,
        ttsShowVoiceSelection = viewModel.ttsShowVoiceSelection,
        ttsSubmenuData = state.ttsEngineVoiceSubmenu,
        ttsUiLanguageCode = uiLanguagePrimary,
        ttsLanguageDisplayNameFor = languageDisplayNameFor,
        wordActivationMode = wordActivationMode ?: ModuleHtmlWordActivationMode.DOUBLE_TAP,
        onWordActivated = onWordActivated,
        onEvent = viewModel::onEvent,
    )
    // The dialog stays visible while a message is set. Both dismissing it and pressing OK clear
    // the message, and a later unsupported hyperlink command sets it again.
    unsupportedHyperlinkMessage?.let { message ->
        AppAlertDialog(
            onDismissRequest = { unsupportedHyperlinkMessage = null },
            confirmButton = {
                TextButton(
                    onClick = { unsupportedHyperlinkMessage = null },
                ) {
                    // The confirm label is a literal string, unlike the TTS labels, which come
                    // from resources.
                    Text("OK")
                }
            },
            text = { Text(message) },
        )
    }
}
