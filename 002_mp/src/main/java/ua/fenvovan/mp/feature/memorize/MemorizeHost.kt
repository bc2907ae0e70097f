/*
 * Hosts the memorize route by binding a view model obtained from the dependencies to the caller's
 * navigation and profile callbacks. The view model gets an Open event during composition, later
 * profile changes through an effect, and is cleared when it leaves composition. Commands it emits
 * are collected and routed to the matching callbacks. The state's flags choose which one of three
 * screens to show: the collections manager, Bible module selection, or the main memorize screen.
 */
package ua.fenvovan.mp.feature.memorize

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize

import kotlin.Pair

import ua.fenvovan.mp.di.MemorizeFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelection
import ua.fenvovan.mp.domain.module.WindowQuickSelectModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.selection.BibleModuleSelectionHost

/**
 * Memorize route host.
 */
@Composable
fun MemorizeHost(
  dependencies: MemorizeFeatureDependencies,
  hostSize: IntSize,
  profilePrefs: ProfilePrefs,
  windowModuleAbbreviation: String,
  installedBibleModules: List<Pair<String, String>>,
  initialPassageId: String? = null,
  openSelectedPreview: Boolean = false,
  onProfilePrefsChanged: (ProfilePrefs) -> Unit,
  onNavigateToPassage: (moduleAbbreviation: String, BibleReference) -> Unit,
  onDownloadMoreModules: () -> Unit,
  onDismiss: () -> Unit,
) {
  // A new view model is requested only when the dependencies instance changes, so recompositions
  // keep the same one.
  val viewModel = remember(dependencies) { dependencies.viewModel() }
  val activeCollectionId = profilePrefs.memorize.activeCollectionId
  // remember is used here for its side effect: Open is sent on first composition and again
  // whenever any key changes. A change to the active collection id reopens with the current prefs,
  // but other prefs changes do not reopen.
  remember(
    viewModel,
    windowModuleAbbreviation,
    activeCollectionId,
    initialPassageId,
    openSelectedPreview,
  ) {
    viewModel.onEvent(
      MemorizeUiEvent.Open(
        profilePrefs = profilePrefs,
        windowModuleAbbreviation = windowModuleAbbreviation,
        initialPassageId = initialPassageId,
        openSelectedPreview = openSelectedPreview,
      ),
    )
  }
  val state by viewModel.state.collectAsState()
  // Each installed pair becomes a quick-select entry using its first and second values as they
  // stand, recomputed only when the module list or prefs change.
  val input = remember(installedBibleModules, profilePrefs) {
    WindowModuleQuickSelection.input(
      installedModules = installedBibleModules.map { WindowQuickSelectModule(it.first, it.second) },
      profilePrefs = profilePrefs,
      kind = ModuleKind.BIBLE,
    )
  }

  // Push profile prefs changes into the view model.
  androidx.compose.runtime.LaunchedEffect(profilePrefs) {
    // This also runs once after the first composition, so the view model receives the same prefs
    // right after the Open event.
    viewModel.onEvent(MemorizeUiEvent.ProfilePrefsChanged(profilePrefs))
  }
  // Forward VM commands to the routed callbacks.
  androidx.compose.runtime.LaunchedEffect(viewModel) {
    // Collection runs for as long as the same view model stays keyed.
    viewModel.commands.collect { command ->
      when (command) {
        MemorizeUiCommand.Dismiss -> onDismiss()
        is MemorizeUiCommand.UpdateProfileContent -> onProfilePrefsChanged(command.content)
        is MemorizeUiCommand.NavigateToPassage -> onNavigateToPassage(
          command.moduleAbbreviation,
          command.reference,
        )
      }
    }
  }

  DisposableEffect(viewModel) {
    // Keyed on viewModel, so clear runs when the view model is replaced or the host leaves composition.
    onDispose { viewModel.clear() }
  }

  when {
    // The branch order sets the priority: if both flags are set, the collections manager wins over
    // module selection.
    state.showCollectionsManager -> MemorizeCollectionsHost(
      dependencies = dependencies,
      hostSize = hostSize,
      activeCollectionId = activeCollectionId,
      onCollectionSelected = { collectionId ->
        viewModel.onEvent(MemorizeUiEvent.DismissCollectionsManager)
        onProfilePrefsChanged(
          profilePrefs.copy(memorize = profilePrefs.memorize.copy(activeCollectionId = collectionId)),
        )
      },
      onActiveCollectionIdChanged = { collectionId ->
        onProfilePrefsChanged(
          profilePrefs.copy(memorize = profilePrefs.memorize.copy(activeCollectionId = collectionId)),
        )
      },
      onDismiss = { viewModel.onEvent(MemorizeUiEvent.DismissCollectionsManager) },
    )
    state.showModuleSelection -> {
      // With no preview or passage loaded, an empty abbreviation is passed, so no module is
      // preselected.
      val currentModuleAbbreviation = state.preview?.passage?.bibleModuleAbbr.orEmpty()

      BibleModuleSelectionHost(
        dependencies = dependencies.bibleModuleSelection,
        hostSize = hostSize,
        selectedAbbreviation = currentModuleAbbreviation,
        profilePrefs = profilePrefs,
        onProfilePrefsChanged = onProfilePrefsChanged,
        onModuleSelected = { moduleAbbreviation ->
          viewModel.onEvent(MemorizeUiEvent.ModuleSelected(moduleAbbreviation))
        },
        onDismiss = { viewModel.onEvent(MemorizeUiEvent.CloseModuleSelection) },
      )
    }
    else -> MemorizeScreen(
      state = state,
      onEvent = viewModel::onEvent,
      windowQuickSelectInput = input,
      hostSize = hostSize,
      onDownloadMoreModules = onDownloadMoreModules,
    )
  }
}
