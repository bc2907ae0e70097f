/*
 * Keeps a Bible window's hold on a module read session and runs background refreshes of chapter
 * text, in-text annotations and synced markup, deferring them while the reading surface is busy.
 * retainBibleModuleForWindow switches the held session. releaseRetainForModuleSwap and
 * restoreRetainAfterModuleSwap bracket a module swap, and while that swap is in progress the
 * surface counts as busy. A refresh requested while busy only sets a pending flag, and the end of
 * a reading gesture or a restored swap starts the pending work. State is shared through the
 * store's state flow and coroutine scope.
 */
package ua.fenvovan.mp.feature.bible.window.module

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.SyncStatus
import ua.fenvovan.mp.feature.bible.window.BibleWindowError
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.annotation.BibleWindowAnnotationController
import ua.fenvovan.mp.feature.bible.window.commentary.BibleWindowCommentaryController
import ua.fenvovan.mp.feature.bible.window.loading.BibleWindowContentLoader
import ua.fenvovan.mp.feature.bible.window.subheading.BibleWindowSubheadingController

/**
 * Retain reports whether a session was taken, and a throwing retain is treated the same as false,
 * so the window then holds nothing.
 */
class BibleWindowModuleSessionController(
  private val store: BibleWindowStateStore,
  private val syncedSettings: BibleWindowSyncedSettings,
  private val viewModel: BibleWindowViewModel,
  private val bibleModuleTextRepository: BibleModuleTextRepository,
  private val bibleMarkupRepository: BibleMarkupRepository,
  private val dispatcherProvider: DispatcherProvider,
  private val logger: Logger,
  private val toNativeLoadReference: (moduleKey: String, bibleReference: BibleReference) -> BibleReferenceNative,
  private val syncStatus: Flow<SyncStatus>,
  private val retainBibleModuleReadSession: suspend (moduleAbbreviation: String) -> Boolean,
  private val releaseBibleModuleReadSession: (moduleAbbreviation: String) -> Unit,
) {
  private val scope: CoroutineScope = store.scope

  private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow

  /**
   * These getters read the view model on every access rather than caching the controllers.
   */
  private val contentLoader: BibleWindowContentLoader
    get() = viewModel.contentLoader

  private val annotations: BibleWindowAnnotationController
    get() = viewModel.annotations

  private val commentaries: BibleWindowCommentaryController
    get() = viewModel.commentaries

  private val subheadings: BibleWindowSubheadingController
    get() = viewModel.subheadings

  /**
   * Name of the module whose session this window currently holds, or null when none is held or the
   * last retain failed.
   */
  internal var retainedBibleModuleAbbreviation: String? = null
  /**
   * True between releaseRetainForModuleSwap and restoreRetainAfterModuleSwap. The abbreviation
   * above is kept during that time so restore can take the same module again.
   */
  private var releasedRetainForModuleSwap = false

  /** Set while a reading gesture is in progress. */
  private var readingGestureBusy = false

  /** Promoted module text refresh deferred until the reading surface settles. */
  private var promotedModuleTextRefreshPending = false

  /** In-text annotations reload deferred until the reading surface settles. */
  internal var syncedAnnotationsRefreshPending = false

  /** Synced markup reload deferred until the reading surface settles. */
  private var syncedMarkupRefreshPending = false

  /** Invoked when a reading gesture ends, after any deferred refreshes have been started. */
  var onReadingSurfaceSettled: () -> Unit = {}

  /**
   * Only one wait exists at a time, because each new wait cancels this job first.
   */
  internal var moduleRestoreWaitJob: Job? = null

  internal suspend fun retainBibleModuleForWindow(abbreviation: String) {
    // Input is trimmed, so holding "KJV" and being asked for " KJV " returns without a new retain,
    // and a blank name is ignored.
    val next = abbreviation.trim()
    if (next.isEmpty()) return
    val previous = retainedBibleModuleAbbreviation
    if (previous == next) return
    // CancellationException is rethrown so coroutine cancellation still propagates, and any other
    // failure counts as not retained.
    val retained = try {
      retainBibleModuleReadSession(next)
    } catch (throwable: CancellationException) {
      throw throwable
    } catch (_: Throwable) {
      false
    }
    // The name is recorded only on success. A failed retain leaves null, yet the previous session
    // is still released below.
    retainedBibleModuleAbbreviation = if (retained) next else null
    // During a swap the previous session is already released, so only the fresh one is dropped at
    // once; restore takes it again.
    if (releasedRetainForModuleSwap) {
      // The previous session is already released for the swap; the new one is held again on restore.
      if (retained) releaseBibleModuleReadSession(next)
    } else if (previous != null) {
      // The old session is released only after the new retain has been attempted, so switching
      // modules never leaves a gap where neither is being tried.
      releaseBibleModuleReadSession(previous)
    }
  }

  /**
   * For "KJV" this gives ModuleStorageSchema.moduleDatabasePath("KJV"); a null or blank name gives
   * null.
   */
  fun retainedModuleDatabasePath(): String? =
    retainedBibleModuleAbbreviation.orEmpty().trim().takeIf { it.isNotEmpty() }?.let(ModuleStorageSchema::moduleDatabasePath)

  /**
   * Busy means a gesture is running, the loader's job is active, or a swap has released the
   * session.
   */
  fun isReadingSurfaceBusy(): Boolean =
    readingGestureBusy ||
      contentLoader.loadJob?.isActive == true ||
      releasedRetainForModuleSwap

  suspend fun releaseRetainForModuleSwap() {
    // With nothing held the flag stays false, so a later restore returns early.
    val moduleAbbreviation = retainedBibleModuleAbbreviation ?: return
    // Guards against releasing the same session twice.
    if (releasedRetainForModuleSwap) return
    releaseBibleModuleReadSession(moduleAbbreviation)
    releasedRetainForModuleSwap = true
  }

  suspend fun restoreRetainAfterModuleSwap() {
    if (!releasedRetainForModuleSwap) return
    val moduleAbbreviation = retainedBibleModuleAbbreviation
    // The flag is cleared before the suspending retain, so the swap no longer counts as busy while
    // the retain runs.
    releasedRetainForModuleSwap = false
    if (moduleAbbreviation == null) {
      runDeferredRefreshesAfterModuleSwap()
      return
    }
    val retained = try {
      retainBibleModuleReadSession(moduleAbbreviation)
    } catch (throwable: CancellationException) {
      throw throwable
    } catch (_: Throwable) {
      false
    }
    // A failed re-retain drops the name, and retainedModuleDatabasePath then returns null.
    if (!retained) {
      retainedBibleModuleAbbreviation = null
    }
    runDeferredRefreshesAfterModuleSwap()
  }

  /** Starts refreshes deferred during a module swap unless a reading gesture will start them. */
  private fun runDeferredRefreshesAfterModuleSwap() {
    // The pending flags stay set, so the busy-to-idle transition in onReadingGestureBusyChanged
    // runs them later.
    if (readingGestureBusy) return
    if (promotedModuleTextRefreshPending) {
      promotedModuleTextRefreshPending = false
      refreshPromotedModuleText()
    }
    if (syncedAnnotationsRefreshPending) {
      syncedAnnotationsRefreshPending = false
      annotations.reloadInTextAnnotations()
    }
    if (syncedMarkupRefreshPending) {
      syncedMarkupRefreshPending = false
      onSyncedMarkupMayHaveChanged()
    }
  }

  /**
   * Reloads the text of the loaded chapters of the current module on the IO dispatcher and merges
   * it into the state. Deferred while the reading surface is busy.
   */
  fun refreshPromotedModuleText() {
    if (isReadingSurfaceBusy()) {
      promotedModuleTextRefreshPending = true
      return
    }
    // The loader generation is captured so that a load started in the meantime marks this result
    // as stale.
    val generation = contentLoader.loadGeneration
    scope.launch {
      // Checked again inside the coroutine because the launch may be dispatched after a load or
      // gesture has begun.
      if (generation != contentLoader.loadGeneration || isReadingSurfaceBusy()) {
        promotedModuleTextRefreshPending = true
        return@launch
      }
      val snapshot = stateFlow.value
      if (snapshot.moduleAbbreviation.isBlank() || snapshot.chapterContents.isEmpty()) return@launch

      // The book of the current reference, in the module's native numbering, is used for every
      // loaded chapter number.
      val nativeBookNumber = toNativeLoadReference(
        snapshot.moduleAbbreviation,
        snapshot.currentReference,
      ).bookNumber
      val chapterNumbers = snapshot.chapterContents.map { it.chapterNumber }
      val loadShownFeatures = snapshot.appliedShownFeatures
      // A failed read yields an empty list, which the check further down treats as nothing to
      // merge.
      val refreshed = runCatching {
        withContext(dispatcherProvider.io) {
          val bibleWordActions = syncedSettings.bibleWordActions
          val externalSubheadingsLoader =
            subheadings.externalSubheadingsLoaderFor(
              snapshot.moduleAbbreviation,
              nativeBookNumber,
              loadShownFeatures,
            )
          val commentaryHyperlinksLoader =
            commentaries.commentaryHyperlinksLoaderFor(
              snapshot.moduleAbbreviation,
              nativeBookNumber,
              loadShownFeatures,
            )
          val strongNumberDisplayForRead =
            contentLoader.strongNumberDisplayForLoad(snapshot.moduleAbbreviation, loadShownFeatures)
          bibleModuleTextRepository.loadChapterContents(
            snapshot.moduleAbbreviation,
            nativeBookNumber,
            chapterNumbers,
            loadShownFeatures,
            bibleWordActions,
            externalSubheadingsLoader,
            commentaryHyperlinksLoader,
            strongNumberDisplay = strongNumberDisplayForRead,
          )
        }
      }.getOrElse { emptyList() }
      // Checked again after the IO work because a load or gesture may have started while it ran;
      // the refresh is then deferred again instead of dropped.
      if (generation != contentLoader.loadGeneration || isReadingSurfaceBusy()) {
        promotedModuleTextRefreshPending = true
        return@launch
      }
      // Identical content skips the update, so no new state is emitted.
      if (refreshed.isEmpty() || refreshed == snapshot.chapterContents) return@launch
      // The module is compared again inside update, so a module switch since the snapshot discards
      // the result.
      stateFlow.update { currentState ->
        if (currentState.moduleAbbreviation != snapshot.moduleAbbreviation) return@update currentState
        currentState.copy(
          chapterContents = BibleChapterContent.mergeChapterContents(
            currentState.chapterContents,
            refreshed,
          ),
        )
      }
    }
  }

  /**
   * Deferred work runs only on a busy-to-idle transition, so repeated calls with false do nothing.
   * A text or markup refresh started here may defer itself again if a load or swap still keeps the
   * surface busy.
   */
  internal fun onReadingGestureBusyChanged(busy: Boolean) {
    val wasBusy = readingGestureBusy
    readingGestureBusy = busy
    if (!busy && wasBusy != busy) {
      if (promotedModuleTextRefreshPending) {
        promotedModuleTextRefreshPending = false
        refreshPromotedModuleText()
      }
      if (syncedAnnotationsRefreshPending) {
        syncedAnnotationsRefreshPending = false
        annotations.reloadInTextAnnotations()
      }
      if (syncedMarkupRefreshPending) {
        syncedMarkupRefreshPending = false
        onSyncedMarkupMayHaveChanged()
      }
      // Called after the refreshes are launched, not after they finish.
      onReadingSurfaceSettled()
    }
  }

  /**
   * When the module catalog may have changed and the window shows a module error, retries the
   * pending load or, failing that, a load of the current reference.
   */
  fun onModulesMayHaveChanged() {
    // Only these module-related errors lead to a retry. With no error the method returns at once.
    val moduleAbbreviation = when (val error = stateFlow.value.error) {
      is BibleWindowError.SelectedBibleModuleNotAvailable -> error.moduleAbbreviation
      is BibleWindowError.SelectedBibleBookNotInModule -> error.moduleAbbreviation
      is BibleWindowError.AwaitingCloudModuleRestore -> error.moduleAbbreviation
      null -> return
    }
    // A pending load is preferred. Otherwise the current reference is loaded with the loader's
    // single-chapter setting.
    val loadEvent = contentLoader.pendingLoad ?: BibleWindowUiEvent.Load(
      moduleAbbreviation,
      stateFlow.value.currentReference,
      contentLoader.loadSingleChapterOnly,
    )
    logger.log("Retrying Bible load after module catalog change: $moduleAbbreviation")
    contentLoader.startLoad(loadEvent)
  }

  /** Reloads the synced markup of this panel's chapters; deferred while the reading surface is busy. */
  fun onSyncedMarkupMayHaveChanged() {
    if (isReadingSurfaceBusy()) {
      syncedMarkupRefreshPending = true
      return
    }
    // The snapshot taken here fixes the module, book and chapter set that the launched reload
    // uses.
    val snapshot = stateFlow.value
    val moduleAbbreviation = snapshot.moduleAbbreviation
    if (moduleAbbreviation.isBlank()) return
    // Skip the reload while the remark editor holds unsaved changes so they are not overwritten.
    val remarkEditorDirty = snapshot.remarkEditor?.isDirty == true
    if (remarkEditorDirty) return
    scope.launch {
      val nativeBookNumber = toNativeLoadReference(moduleAbbreviation, snapshot.currentReference).bookNumber
      // Reload every chapter that has markup plus the current chapter, merging into the existing map.
      val chapters = snapshot.chapterMarkup.keys + snapshot.currentReference.chapterNumber
      // For example, if markup is held for chapters 3 and 5 and the current chapter is 4, chapters
      // 3, 4 and 5 are reloaded. Set union means the current chapter is never loaded twice.
      val reloaded = chapters.associateWith { chapterNumber ->
        bibleMarkupRepository.loadChapterMarkup(moduleAbbreviation, nativeBookNumber, chapterNumber)
      }
      // The result is discarded if the module or native book changed meanwhile. Otherwise reloaded
      // chapters replace their entries and other chapters are kept.
      stateFlow.update { currentState ->
        if (currentState.moduleAbbreviation != moduleAbbreviation ||
          toNativeLoadReference(moduleAbbreviation, currentState.currentReference).bookNumber != nativeBookNumber
        ) return@update currentState
        currentState.copy(chapterMarkup = currentState.chapterMarkup + reloaded)
      }
    }
  }

  /**
   * Waits for the first sync status that is not Syncing, then retries the given load.
   */
  internal fun awaitCloudModuleRestoreThenRetry(loadEvent: BibleWindowUiEvent.Load) {
    moduleRestoreWaitJob?.cancel()
    moduleRestoreWaitJob = scope.launch {
      syncStatus.first { status -> status !is SyncStatus.Syncing }
      // The load is retried only if the window is still awaiting the restore, since another load
      // or error may have replaced that state during the wait.
      if (stateFlow.value.error is BibleWindowError.AwaitingCloudModuleRestore) {
        logger.log("Cloud sync finished; retrying Bible load for ${loadEvent.moduleAbbreviation}")
        contentLoader.startLoad(loadEvent)
      }
    }
  }
}
