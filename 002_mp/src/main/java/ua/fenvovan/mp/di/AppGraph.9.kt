/*
 * Holds the shared dependencies and the live view models, and passes sync results on to them.
 * Bible window and note list view models sit in maps, while the appearance, annotations and
 * workspace view models are single nullable slots. When sync applies user file paths,
 * notifyBibleWindowsUserPathsApplied sorts them by path prefix and tells the matching view models
 * and repository caches, then publishes the paths on the bus and refreshes widgets.
 * getWorkspaceViewModel hands out the cached workspace view model or builds one.
 */
package ua.fenvovan.mp.di

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.WidgetRefresher
import ua.fenvovan.mp.data.annotation.FileAnnotationCollectionRepository
import ua.fenvovan.mp.data.commentary.CommentaryRepositorySqlite
import ua.fenvovan.mp.data.crossreference.CrossReferencesRepositorySqlite
import ua.fenvovan.mp.data.dictionary.DictionaryRepositorySqlite
import ua.fenvovan.mp.data.readingplan.FileReadingPlanRepository
import ua.fenvovan.mp.data.tts.lexicon.FilePronunciationLexiconRepository
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.crossreference.CrossReferencesRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.sync.SyncAppliedPathBus
import ua.fenvovan.mp.feature.annotation.AnnotationsViewModel
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.favorite.FavoriteItemsSession
import ua.fenvovan.mp.feature.note.browser.NoteListViewModel
import ua.fenvovan.mp.feature.note.draft.NoteDraftRegistry
import ua.fenvovan.mp.feature.style.AppearanceStyleViewModel
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.appearance.StartupWindowBackgroundCache

class AppGraph(
    private val dependencies: AppDependencies,
) {
    /**
     * Live view models keyed by string; each one in these maps gets the markup and annotation sync
     * notifications below.
     */
    private val bibleWindowViewModelInstances = mutableMapOf<String, BibleWindowViewModel>()
    private val noteListViewModelInstances = mutableMapOf<String, NoteListViewModel>()
    /**
     * A null slot means the matching sync step is skipped for that view model.
     */
    private var appearanceStyleViewModelInstance: AppearanceStyleViewModel? = null
    private var annotationsViewModelInstance: AnnotationsViewModel? = null
    private var workspaceViewModelInstance: WorkspaceViewModel? = null
    private val backgroundScope: CoroutineScope = dependencies.backgroundScope
    private val crossReferencesRepository: CrossReferencesRepository = dependencies.crossReferencesRepository
    private val commentaryRepository: CommentaryRepository = dependencies.commentaryRepository
    private val dictionaryRepository: DictionaryRepository = dependencies.dictionaryRepository
    private val readingPlanRepository: ReadingPlanRepository = dependencies.readingPlanRepository
    private val syncAppliedPathBus: SyncAppliedPathBus = dependencies.syncAppliedPathBus
    private val favoriteItemsSession: FavoriteItemsSession = dependencies.favoriteItemsSession
    private val annotationCollectionRepository: AnnotationCollectionRepository = dependencies.annotationCollectionRepository
    private val pronunciationLexiconRepository: FilePronunciationLexiconRepository = dependencies.pronunciationLexiconRepository
    val widgetRefresher: WidgetRefresher = dependencies.widgetRefresher
    private val noteDraftRegistry: NoteDraftRegistry = dependencies.noteDraftRegistry

    /**
     * Each prefix check runs on its own, so one set can trigger several branches: {"user/notes/a",
     * "user/styles/b"} runs the styles and notes branches only. The bus publish and the widget
     * refresh run on every call, even for an empty set.
     */
    private suspend fun notifyBibleWindowsUserPathsApplied(paths: Set<String>) {
        if (paths.any { it.startsWith("user/markup/") }) {
            bibleWindowViewModelInstances.values.forEach { it.moduleSession.onSyncedMarkupMayHaveChanged() }
        }
        if (paths.any { it.startsWith("user/styles/") }) {
            appearanceStyleViewModelInstance?.onSyncedStylesMayHaveChanged()
            // True if any window reports a busy reading surface; only computed when style paths
            // are present.
            val readingBusy = bibleWindowViewModelInstances.values.any { it.moduleSession.isReadingSurfaceBusy() }
            workspaceViewModelInstance?.cloudSync?.onSyncedActiveStyleMayHaveChanged(readingBusy)
        }
        if (paths.any { it.startsWith("user/favorites/") }) {
            // The safe-call chain gives null when there is no workspace view model, state value or
            // profile session, and then no rebind happens.
            val profilePath = workspaceViewModelInstance?.state?.value?.profileSession?.profilePath
            // Rebind only when the active profile file itself is not among the applied paths.
            if (profilePath != null && !paths.contains(profilePath)) {
                favoriteItemsSession.bindProfile(profilePath)
            }
        }
        if (paths.any { it.startsWith("user/annotations/") }) {
            (annotationCollectionRepository as? FileAnnotationCollectionRepository)?.invalidateMemory()
            bibleWindowViewModelInstances.values.forEach { it.annotations.onSyncedAnnotationsMayHaveChanged() }
            annotationsViewModelInstance?.onSyncedCollectionMayHaveChanged()
        }
        if (paths.any { it.startsWith("user/notes/") }) {
            noteDraftRegistry.reloadCleanSessions()
            noteListViewModelInstances.values.forEach { it.onSyncedNotesMayHaveChanged() }
        }
        if (paths.any { it.startsWith("user/tts/lexicons/") }) {
            pronunciationLexiconRepository.invalidateMemory()
        }
        syncAppliedPathBus.publish(paths)
        // Fire-and-forget on the background scope; runCatching keeps a failing refresh from
        // throwing into the scope, and the caller doesn't wait for it.
        backgroundScope.launch {
            runCatching { widgetRefresher.refreshAll() }
        }
    }

    /**
     * Each cache is cleared only when the repository is the named concrete type; other
     * implementations are untouched.
     */
    private fun invalidateModuleQueryCaches() {
        (crossReferencesRepository as? CrossReferencesRepositorySqlite)?.invalidateQueryCaches()
        (dictionaryRepository as? DictionaryRepositorySqlite)?.invalidateInfoCache()
        (commentaryRepository as? CommentaryRepositorySqlite)?.invalidateInfoCache()
        (readingPlanRepository as? FileReadingPlanRepository)?.invalidateCachedPlanItems()
    }

    /**
     * Returns the stored instance when there is one, and otherwise calls createWorkspaceViewModel.
     */
    internal fun getWorkspaceViewModel(): WorkspaceViewModel =
        workspaceViewModelInstance ?: createWorkspaceViewModel()

    fun startupWindowBackgroundArgb(): Int {
        // The result is thrown away; the call only makes sure the workspace view model exists
        // before the stored background colour is read.
        getWorkspaceViewModel()
        return StartupWindowBackgroundCache.readOrDefault(dependencies.keyValueStorage)
    }

}
