package ua.fenvovan.mp.workspace.ui

import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.feature.bible.session.BibleSessionState
import ua.fenvovan.mp.feature.dictionary.selection.DictionaryModuleSelectionViewModel
import ua.fenvovan.mp.workspace.model.WorkspaceWindow

/**
 * Набор состояния и callback-ов для рендера overlay-панелей, диалогов и меню
 * поверх рабочей области, передаваемый одним аргументом.
 */
data class WorkspaceOverlayContext(
    val dependencies: WorkspaceScreenDependencies,
    val hostSize: IntSize,
    val state: WorkspaceScreenState,
    val windows: List<WorkspaceWindow>,
    val activeWindowId: String,
    val profilePrefs: ProfilePrefs,
    val onEvent: (WorkspaceUiEvent) -> Unit,
    val contentScalePreviewPercentage: Int?,
    val onWorkspaceContentScalePreviewPercentageChange: (Int?) -> Unit,
    val onWorkspaceContentScaleAxesPreviewChange: (Int?, Int?, Int?) -> Unit,
    // Per-window props (Commentary/Notes/Crossrefs/Annotations).
    val onPendingCommentaryFindQueryChange: (Pair<String, String>?) -> Unit,
    val onPendingNotesSearchFocusChange: (Pair<String, Int>?) -> Unit,
    val onPendingNotesEnterEditModeChange: (Pair<String, String>?) -> Unit,
    val onCrossReferencesContentReloadRequest: () -> Unit,
    val onAnnotationsContentReloadRequest: () -> Unit,
    val onAnnotationsContentReloadThen: (() -> Unit) -> Unit,
    val appearanceStyleCatalog: List<AppearanceStyleCatalogEntry>,
    val appearanceStyle: AppearanceStyle,
    val appearanceMode: AppearanceMode,
    val deviceAppState: DeviceAppState?,
    val autoSelectLanguages: List<String>,
    val installedBibleModules: List<Pair<String, String>>,
    val displayLanguageCode: String,
    val dictionaryModuleSelectionViewModel: DictionaryModuleSelectionViewModel,
    val loadBibleModuleLanguage: suspend (String, Int) -> String,
    // По умолчанию модуль считается не содержащим Strong-номеров.
    val loadBibleModuleContainsStrongNumbers: suspend (String) -> Boolean = { false },
    val loadWindowModuleAppearanceStyle: suspend (String, String, Int) -> AppearanceStyle,
    val bibleSessionState: BibleSessionState,
)
