/*
 * Hosts one commentary window in Compose by wiring a per-window view model to the screen that
 * renders it. Incoming parameters are packed into a bind object and sent as view-model events,
 * together with TTS preferences and any pending find query. A long-lived collector turns one-off
 * view-model commands into navigation, sharing, URL opening or caller callbacks. The host derives
 * favorite status, TTS language labels and an unsupported-link dialog, then passes the collected
 * state and callbacks to CommentaryWindowScreen.
 */
package ua.fenvovan.mp.feature.commentary.window

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.intl.Locale
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.di.CommentaryWindowFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.window.LocalBibleShownFragmentRangeQuery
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
import ua.fenvovan.mp.shared.generated.resources.ok
import ua.fenvovan.mp.shared.generated.resources.title_share_bible_commentaries
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_report_defect_message
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_report_defect_subject

@Composable
@Suppress("LongParameterList")
fun CommentaryWindowHost(
    dependencies: CommentaryWindowFeatureDependencies,
    windowId: String,
    moduleAbbreviation: String,
    bibleModuleAbbreviation: String,
    reference: BibleReference,
    showMode: CommentaryShowMode,
    modifier: Modifier = Modifier,
    synchronizeWindow: Boolean = true,
    reloadToken: Long = 0L,
    contentScalePercentage: Int = 100,
    contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int?) -> Unit = {},
    onContentScaleCommitted: (Int) -> Unit = {},
    hyperlink: CommentaryHyperlinkData? = null,
    tappedFootnoteMarker: String? = null,
    controlPanelPlacement: ControlPanelPlacement = ControlPanelPlacement.BOTTOM,
    syncRestoreArrowPointsUp: Boolean = false,
    windowTypeMenuProps: CommentaryWindowTypeMenuProps? = null,
    controlButtonArrangement: CommentaryWindowControlButtonArrangement =
        CommentaryWindowControlButtonIds.defaultArrangement(),
    isMaximized: Boolean = false,
    moduleQuickSelectionInput: WindowModuleQuickSelectionInput? = null,
    pendingFindQuery: String? = null,
    onPendingFindQueryConsumed: () -> Unit = {},
    ttsPreferences: TtsProfileContent = TtsProfileContent.DEFAULT,
    wordActivationMode: ModuleHtmlWordActivationMode = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    actions: CommentaryWindowHostActions = CommentaryWindowHostActions(),
) {
    // The view model is fetched again only when the window id or the dependencies object changes;
    // otherwise recompositions reuse it.
    val viewModel = remember(windowId, dependencies) { dependencies.viewModelForWindow(windowId) }
    // Every new state emission recomposes the host and the screen below it.
    val state by viewModel.state.collectAsState()
    val appearanceStyle = LocalAppearanceStyle.current
    // Night mode is on only when the workspace appearance is exactly NIGHT; every other mode
    // counts as day.
    val useNightMode = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT
    val uriHandler = LocalUriHandler.current
    // These strings are resolved here in composition because the command collector below runs in a
    // coroutine, where stringResource cannot be called.
    val shareSubject = stringResource(Res.string.title_share_bible_commentaries)
    val reportDefectSubjectTemplate = stringResource(Res.string.verses_sharing_report_defect_subject)
    val reportDefectMessageTemplate = stringResource(Res.string.verses_sharing_report_defect_message)
    // Holds the text of the unsupported-link dialog; null means no dialog is shown.
    var unsupportedHyperlinkMessage by remember { mutableStateOf<String?>(null) }
    val linkTapTracker = remember { DictionaryLinkTapTracker() }
    // When no provider supplies a range query, a remembered lambda returning null stands in, so
    // the bind object gets a stable function instead of a new one on each recomposition.
    val resolveShownFragmentRange = LocalBibleShownFragmentRangeQuery.current
        ?: remember { { null } }
    val bind = CommentaryWindowBind(
        windowId = windowId,
        moduleAbbreviation = moduleAbbreviation,
        bibleModuleAbbreviation = bibleModuleAbbreviation,
        reference = reference,
        showMode = showMode,
        synchronizeWindow = synchronizeWindow,
        appearanceStyle = appearanceStyle,
        useNightMode = useNightMode,
        reloadToken = reloadToken,
        contentScalePercentage = contentScalePercentage,
        resolveShownFragmentRange = resolveShownFragmentRange,
        hyperlink = hyperlink,
        tappedFootnoteMarker = tappedFootnoteMarker,
    )
    // Bind is re-sent only when the key from bindKey changes, not on every recomposition that
    // rebuilds the bind object.
    LaunchedEffect(bind.bindKey()) {
        viewModel.onEvent(CommentaryWindowUiEvent.Bind(bind))
    }
    // Preferences are pushed again whenever the TTS profile content changes by equality.
    LaunchedEffect(ttsPreferences) {
        viewModel.onEvent(CommentaryWindowUiEvent.SyncTtsPreferences(ttsPreferences))
    }
    LaunchedEffect(pendingFindQuery) {
        // Null, empty or whitespace-only queries do nothing and are not reported as consumed; "
        // grace " is sent as "grace".
        val query = pendingFindQuery?.trim().orEmpty()
        if (query.isNotEmpty()) {
            viewModel.onEvent(CommentaryWindowUiEvent.OpenFindWithQuery(query))
            // Consumption is reported only after the event is sent, so the caller can clear the
            // query. If the caller resets it to null, this effect runs again and does nothing.
            onPendingFindQueryConsumed()
        }
    }
    // The collector below is keyed only on the view model, so it reads callbacks through this
    // updated state to reach the newest actions without restarting collection.
    val latestActions by rememberUpdatedState(actions)
    LaunchedEffect(viewModel) {
        // Commands are handled one at a time in emission order for as long as this view model
        // stays in composition.
        viewModel.commands.collect { command ->
            val actions = latestActions
            // A dialog message is replaced, not queued, if a second unsupported link arrives while
            // the first is still shown.
            when (command) {
                is CommentaryWindowUiCommand.GoToReference ->
                    actions.onGoToReference(command.reference)
                is CommentaryWindowUiCommand.OpenExternalUrl ->
                    uriHandler.openUri(command.url)
                is CommentaryWindowUiCommand.ShowUnsupportedHyperlink ->
                    unsupportedHyperlinkMessage = command.message
                is CommentaryWindowUiCommand.OpenCommentaryArticle ->
                    actions.onOpenCommentaryArticle(
                        command.moduleAbbreviation,
                        command.reference,
                    )
                is CommentaryWindowUiCommand.OpenDictionaryTopic ->
                    actions.onOpenDictionaryTopic(
                        command.topic,
                        linkTapTracker.linkAnchor(command.topic),
                    )
                is CommentaryWindowUiCommand.RequestShowModeChange ->
                    actions.onShowModeChangeRequested(command.windowId, command.mode)
                is CommentaryWindowUiCommand.RequestSynchronizeChange ->
                    actions.onSynchronizeChangeRequested(command.windowId, command.synchronize)
                is CommentaryWindowUiCommand.RequestClose ->
                    actions.onCloseRequested(command.windowId)
                is CommentaryWindowUiCommand.ShareText ->
                    actions.onShareText(command.text, shareSubject)
                is CommentaryWindowUiCommand.ReportModuleDefect ->
                    actions.onShareText(
                        reportDefectMessageTemplate
                            .replace("%1\$s", command.shortReference)
                            .replace("%2\$s", command.text),
                        reportDefectSubjectTemplate.replace("%1\$s", command.moduleAbbreviation),
                    )
                // The defect report above fills placeholders by literal text replacement rather
                // than formatting: "%1$s" in the message becomes the short reference and "%2$s"
                // the commentary text, while "%1$s" in the subject becomes the module
                // abbreviation.
                CommentaryWindowUiCommand.OpenCommentariesForVerse -> actions.onOpenCommentariesForVerse()
                is CommentaryWindowUiCommand.OpenCommentariesSearch ->
                    actions.onOpenCommentariesSearch(command.initialQuery)
                // Unlike the close, show-mode and synchronize requests, maximize uses this host's
                // own window id because the command carries none.
                CommentaryWindowUiCommand.RequestMaximize -> actions.onMaximizeRequested(windowId)
                CommentaryWindowUiCommand.ToggleFavorite -> actions.onToggleFavorite()
            }
        }
    }
    // Favorites are keyed by reference and show mode, and looked up per module abbreviation in the
    // next line on every recomposition.
    val favoriteKey = FavoriteCommentaryKey.of(reference = reference, showMode = showMode)
    val isFavorite = actions.isFavoriteCommentary(moduleAbbreviation, favoriteKey)
    // The toggle's availability depends on whether the entry is already a favorite and on the
    // current document HTML checked against the caller's placeholder list.
    val favoriteEnabled = commentaryFavoriteToggleAllowed(
        isAlreadyFavorite = isFavorite,
        documentHtml = state.documentHtml,
        nonePlaceholders = actions.noneCommentaryPlaceholders,
    )
    // The display language is read from the current Compose locale as a language tag. It serves
    // both for the TTS summary and as the target language for display names.
    val displayLanguageCode = Locale.current.toLanguageTag()
    // Reduced once per language tag to the form given by LanguageCodes.primary, which is shared by
    // the TTS summary and the TTS submenu.
    val uiLanguagePrimary =
        remember(displayLanguageCode) { LanguageCodes.primary(displayLanguageCode) }
    val unspecifiedLanguage = stringResource(Res.string.export_into_commentary_module_language_unspecified)
    // Remembered so the same lambda instance is passed down until the display language or the
    // unspecified-language label changes. Unknown or empty codes fall back to that label through
    // languageCodeDisplayName.
    val languageDisplayNameFor = remember(displayLanguageCode, unspecifiedLanguage) {
        { code: String ->
            languageCodeDisplayName(code, displayLanguageCode, null, unspecifiedLanguage)
        }
    }
    // Engine and voice names are recomputed from the view model on each recomposition, with the
    // localized default labels passed in as fallbacks.
    CommentaryWindowScreen(
        state = state,
        baseUrl = dependencies.htmlBaseUrl,
        modifier = modifier,
        linkTapTracker = linkTapTracker,
        windowTypeMenuProps = windowTypeMenuProps,
        controlPanelPlacement = controlPanelPlacement,
        syncRestoreArrowPointsUp = syncRestoreArrowPointsUp,
        controlButtonArrangement = controlButtonArrangement,
        isMaximized = isMaximized,
        isFavorite = isFavorite,
        favoriteEnabled = favoriteEnabled,
        contentScalePercentage = contentScalePercentage,
        contentScalePreviewPercentage = contentScalePreviewPercentage,
        pinchChangesContentScale = pinchChangesContentScale,
        onContentScalePreviewChanged = onContentScalePreviewChanged,
        onContentScaleCommitted = onContentScaleCommitted,
        moduleQuickSelection = moduleQuickSelectionInput?.let {
            // Quick selection props exist only when the caller supplies input; a null input leaves
            // the screen without quick selection.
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
        ttsLanguageSummary = ttsLanguageMenuSummary(
            preference = state.ttsLanguagePreference,
            uiLanguageCode = uiLanguagePrimary,
            languageDisplayNameFor = languageDisplayNameFor,
        ),
        ttsEngineName = viewModel.ttsEngineName(
            stringResource(Res.string.label_default_tts_engine),
        ),
        ttsVoiceName = viewModel.ttsVoiceName(
            stringResource(Res.string.label_default_tts_voice),
        ),
        ttsShowEngineSelection = viewModel.ttsShowEngineSelection,
        ttsShowVoiceSelection = viewModel.ttsShowVoiceSelection,
        ttsSubmenuData = state.ttsEngineVoiceSubmenu,
        ttsUiLanguageCode = uiLanguagePrimary,
        ttsLanguageDisplayNameFor = languageDisplayNameFor,
        wordActivationMode = wordActivationMode,
        onWordActivated = onWordActivated,
        onEvent = viewModel::onEvent,
    )
    // The dialog is drawn after the screen so it appears above it, and it stays until dismissed.
    unsupportedHyperlinkMessage?.let { message ->
        AppAlertDialog(
            onDismissRequest = { unsupportedHyperlinkMessage = null },
            confirmButton = {
                TextButton(onClick = { unsupportedHyperlinkMessage = null }) {
                    // Both dismissing the dialog and pressing this button clear the message, which
                    // removes the dialog on the next recomposition.
                    Text(stringResource(Res.string.ok))
                }
            },
            text = { Text(message) },
        )
    }
}
