/*
 * Keeps a Bible window's in-text annotations in step with the chapters on screen, and turns user
 * actions into annotation requests stored in the shared window state. A reload can start from a
 * collection or category sync, a change notice or a UI reload event. Each reload launches one
 * coroutine that loads annotations for the cached native chapters. It drops the result if a newer
 * content load generation has begun, and otherwise writes it to the state flow while tracking
 * request ids. Open and create actions only set pending requests in state, which the clear methods
 * reset to null. The collection and category ids are fields read at load time, so a reload follows
 * each change to them.
 */
package ua.fenvovan.mp.feature.bible.window.annotation

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.hyperlink.parseHtmlContentHyperlink
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.annotation.AnnotationProfileContent
import ua.fenvovan.mp.feature.annotation.AnnotationBibleCreateRequest
import ua.fenvovan.mp.feature.annotation.AnnotationsForVerseRequest
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextLoader
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel

/**
 * Loads in-text annotations for a Bible window and opens or creates annotations for verses.
 */
internal class BibleWindowAnnotationController(
    private val store: BibleWindowStateStore,
    private val viewModel: BibleWindowViewModel,
    private val logger: Logger,
    private val toNativeLoadReference: (moduleAbbreviation: String, reference: BibleReference) -> BibleReferenceNative,
    private val annotationsInBibleTextLoader: AnnotationsInBibleTextLoader?,
    private val currentVersificationId: (String) -> String?
) {
    /**
     * The scope and state flow come from the store, so launched loads and state updates share the
     * window's lifecycle and state.
     */
    private val scope = store.scope
    private val stateFlow = store.stateFlow

    /**
     * These getters read the view model on every access, so they always return whatever it holds
     * at call time.
     */
    private val moduleSession get() = viewModel.moduleSession
    private val contentLoader get() = viewModel.contentLoader
    private val find get() = viewModel.find
    private val footnotes get() = viewModel.footnotes

    /**
     * At most one annotation load is kept; reloadInTextAnnotations cancels the previous job before
     * launching a new one.
     */
    private var annotationsLoadJob: Job? = null
    /**
     * These defaults match the fallbacks used for blank ids in the sync handlers.
     */
    private var activeAnnotationCollectionId = "main"
    private var annotationCategoryId = "all"

    internal fun onAnnotationsContentReloadRequested(event: BibleWindowUiEvent.AnnotationsContentReloadRequested) {
        // A requestId of zero or less is ignored here, because zero is the default that
        // reloadInTextAnnotations uses for reloads with no request attached.
        if (event.requestId > 0L) {
            reloadInTextAnnotations(requestId = event.requestId)
        }
    }

    internal fun onAnnotationsReloadLaidOut(requestId: Long) {
        // The laid-out id only ever rises. For example, with 5 stored, a call with 3 keeps 5 and a
        // call with 7 stores 7. A call with 0 changes nothing.
        stateFlow.update { s ->
            if (requestId > s.annotationsLaidOutRequestId) {
                s.copy(annotationsLaidOutRequestId = requestId)
            } else {
                s
            }
        }
    }

    internal fun onAnnotationCommentLinkBibleHyperlinkActivated(
        wordKey: BibleWordKey,
        markerContent: String?,
        scrollWordLocation: BibleScrollWordLocation? = null
    ) {
        val s = stateFlow.value
        // The marker is trimmed and must start with "B:" in any letter case. Any other marker, or
        // null, leaves bibleRef null.
        val bibleRef = markerContent
            ?.trim()
            ?.takeIf { it.startsWith("B:", ignoreCase = true) }
            ?.let { parseHtmlContentHyperlink(it).bibleReference }
        if (bibleRef != null) {
            store.highlightWord(
                wordKey,
                BibleContentWordKind.ANNOTATION_COMMENT_LINK,
                scrollWordLocation
            )
            // The parsed reference gets the window's module abbreviation, so the link is followed
            // in the module currently shown.
            footnotes.onFootnoteBibleHyperlinkActivated(
                bibleRef.copy(moduleAbbreviation = s.moduleAbbreviation)
            )
            return
        }
        // Without a Bible marker the word is still highlighted, but no navigation happens.
        logger.log("Annotation comment Bible hyperlink skipped: no B: marker for $wordKey")
        store.highlightWord(
            wordKey,
            BibleContentWordKind.ANNOTATION_COMMENT_LINK,
            scrollWordLocation
        )
    }

    internal fun onSyncAnnotationCollectionId(collectionId: String) {
        // A blank or whitespace-only id becomes "main". If the trimmed id equals the active one,
        // the method returns early, so repeated syncs cause no reload.
        val trimmed = collectionId.trim().ifBlank { "main" }
        if (trimmed == activeAnnotationCollectionId) return
        activeAnnotationCollectionId = trimmed
        reloadInTextAnnotations()
    }

    internal fun onSyncAnnotationCategoryId(categoryId: String) {
        val trimmed = categoryId.trim().ifBlank { "all" }
        if (trimmed == annotationCategoryId) return
        annotationCategoryId = trimmed
        reloadInTextAnnotations()
    }

    fun onSyncedAnnotationsMayHaveChanged() {
        // While the reading surface is busy, the method only sets the pending flag on the module
        // session and skips the reload.
        if (moduleSession.isReadingSurfaceBusy()) {
            moduleSession.syncedAnnotationsRefreshPending = true
            return
        }
        reloadInTextAnnotations()
    }

    internal fun reloadInTextAnnotations(requestId: Long = 0L) {
        val current = stateFlow.value
        // With no module, the annotations are cleared and both the requested and laid-out ids are
        // raised to requestId. The request then counts as finished without a load.
        if (current.moduleAbbreviation.isBlank()) {
            stateFlow.update { s ->
                s.copy(
                    bookAnnotations = AnnotationsInBibleTextBook.EMPTY,
                    annotationsReloadRequestId = maxOf(s.annotationsReloadRequestId, requestId),
                    annotationsLaidOutRequestId = maxOf(s.annotationsLaidOutRequestId, requestId)
                )
            }
            return
        }
        // The loader works with native versification numbers, so the current reference is
        // converted before its book and chapter are used.
        val nativeRef = toNativeLoadReference(current.moduleAbbreviation, current.currentReference)
        val nativeBookNumber = nativeRef.bookNumber
        annotationsLoadJob?.cancel()
        // The generation is captured before launching and compared after the load finishes, to
        // detect a content load that started meanwhile.
        val loadGeneration = contentLoader.loadGeneration
        // The load uses the cached chapters. For example, a cached set {3, 4, 5} loads those three
        // chapters, and an empty cache loads only the current native chapter.
        val chapterSet = current.cachedChapterNumbers.ifEmpty {
            setOf(nativeRef.chapterNumber)
        }
        annotationsLoadJob = scope.launch {
            val loaded = loadChapterAnnotations(
                moduleAbbreviation = current.moduleAbbreviation,
                nativeBookNumber = nativeBookNumber,
                nativeChapterNumbers = chapterSet
            )
            // A newer content load started meanwhile; drop this result.
            if (loadGeneration != contentLoader.loadGeneration) {
                // A stale result only advances the laid-out id. The bookAnnotations and the reload
                // id are left unchanged.
                onAnnotationsReloadLaidOut(requestId)
                return@launch
            }
            // These two values record which generation and which chapters the loaded annotations
            // belong to.
            contentLoader.annotationsPreparedForGeneration = loadGeneration
            contentLoader.annotationsPreparedChapters = chapterSet
            // Only the reload id is raised here; the laid-out id advances only through
            // onAnnotationsReloadLaidOut.
            stateFlow.update { s ->
                s.copy(
                    bookAnnotations = loaded,
                    annotationsReloadRequestId = maxOf(s.annotationsReloadRequestId, requestId)
                )
            }
            // While find-in-book is open, matches are recomputed so that they reflect the new
            // bookAnnotations.
            if (stateFlow.value.findInBook.open) {
                find.recomputeFindMatches()
            }
        }
    }

    internal suspend fun prefetchChapterAnnotations(
        moduleAbbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumbers: Set<Int>
    ) {
        // Without a loader, prefetching does nothing.
        val loader = annotationsInBibleTextLoader ?: return
        // Any Throwable from the prefetch is logged and swallowed, so this method never throws to
        // its caller.
        try {
            loader.prefetchForNativeChapters(
                bibleModuleAbbreviation = moduleAbbreviation,
                nativeBookNumber = nativeBookNumber,
                nativeChapterNumbers = nativeChapterNumbers,
                collectionId = activeAnnotationCollectionId,
                shownFeatures = contentLoader.shownFeatures
            )
        } catch (e: Throwable) {
            logger.log(
                "In-text annotations prefetch failed for " +
                    "$moduleAbbreviation/$nativeBookNumber: ${e.message.orEmpty()}"
            )
        }
    }

    internal suspend fun loadChapterAnnotations(
        moduleAbbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumbers: Set<Int>
    ): AnnotationsInBibleTextBook {
        val loader = annotationsInBibleTextLoader
            ?: return AnnotationsInBibleTextBook.EMPTY
        // Only the category comes from this controller; every other profile preference keeps its
        // default.
        val prefs = ProfilePrefs.DEFAULT.copy(
            annotation = AnnotationProfileContent.DEFAULT.copy(
                categoryId = annotationCategoryId
            )
        )
        return try {
            loader.loadForNativeChapters(
                bibleModuleAbbreviation = moduleAbbreviation,
                nativeBookNumber = nativeBookNumber,
                nativeChapterNumbers = nativeChapterNumbers,
                collectionId = activeAnnotationCollectionId,
                profilePrefs = prefs,
                shownFeatures = contentLoader.shownFeatures
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a job cancelled by a newer reload ends, instead of
            // returning EMPTY and writing it to state.
            throw e
        } catch (e: Throwable) {
            logger.log(
                "In-text annotations load failed for " +
                    "$moduleAbbreviation/$nativeBookNumber: ${e.message.orEmpty()}"
            )
            // Any other failure yields EMPTY, which the reload then stores, clearing the in-text
            // annotations.
            AnnotationsInBibleTextBook.EMPTY
        }
    }

    fun clearPendingOpenAnnotationsForVerse() {
        stateFlow.update { s ->
            s.copy(
                pendingOpenAnnotationsForVerse = null
            )
        }
    }

    fun clearPendingAnnotationBibleCreate() {
        stateFlow.update { s ->
            s.copy(
                pendingAnnotationBibleCreate = null
            )
        }
    }

    fun openAnnotationsForCurrentPlace() {
        openAnnotationsForVerse()
    }

    fun openAnnotationsForVerse(
        activatedAnnotationId: String? = null,
        longTouchedAnnotationId: String? = null
    ) {
        val s = stateFlow.value
        if (s.moduleAbbreviation.isBlank()) return
        // An activated annotation's own range is used when its id is found in bookAnnotations.
        // Otherwise the selected or current verse range is used, and the method returns when there
        // is neither.
        val range = activatedAnnotationId?.let { id ->
            activatedAnnotationVerseRange(s, id)
        } ?: store.selectedOrCurrentVerseRange(s)
        ?: return
        // A single-verse range is sent with a null end; only ranges whose end differs from the
        // start keep it.
        stateFlow.update { current ->
            current.copy(
                pendingOpenAnnotationsForVerse = AnnotationsForVerseRequest(
                    "",
                    s.moduleAbbreviation,
                    s.bookAbbreviation,
                    s.bookTitle,
                    activeAnnotationCollectionId,
                    range.start,
                    if (range.end != range.start) range.end else null,
                    activatedAnnotationId,
                    longTouchedAnnotationId
                )
            )
        }
    }

    /**
     * A request is built only when verses are selected and a module is open.
     */
    internal fun createAnnotationFromActionMode(forceEditor: Boolean) {
        val s = stateFlow.value
        val selection = s.actionMode.verseSelection
        if (!selection.hasSelection()) return
        if (s.moduleAbbreviation.isBlank()) return
        val moduleAbbreviation = s.moduleAbbreviation
        // Each selected verse is converted to native numbering with the window's module. If the
        // builder returns null, nothing changes.
        val createRequest = AnnotationBibleCreateRequest.fromVerseSelection(
            bibleModuleAbbreviation = moduleAbbreviation,
            bookAbbreviation = s.bookAbbreviation,
            bookTitle = s.bookTitle,
            collectionId = activeAnnotationCollectionId,
            bookNumber = s.currentReference.bookNumber,
            selection = selection,
            toNative = { nn, nc, nv ->
                toNativeLoadReference(
                    moduleAbbreviation,
                    BibleReference(
                        bookNumber = nn,
                        chapterNumber = nc,
                        verseNumber = nv,
                        moduleAbbreviation = moduleAbbreviation
                    )
                )
            },
            versificationId = currentVersificationId(moduleAbbreviation),
            forceEditor = forceEditor
        ) ?: return
        // Action mode and its finger submodes are reset only once a create request exists, in the
        // same update that stores the request.
        stateFlow.update { current ->
            current.copy(
                actionMode = BibleActionModeState(),
                actionModeFingerSubmodesShown = false,
                pendingAnnotationBibleCreate = createRequest
            )
        }
    }

    private fun activatedAnnotationVerseRange(
        current: BibleWindowState,
        annotationId: String
    ): BibleWindowStateStore.CurrentVerseRange? {
        // Only loaded items are searched, so an annotation outside the cached chapters gives null
        // and the caller falls back to the verse selection.
        val item = current.bookAnnotations.items.find { it.id == annotationId }
            ?: return null
        val module = current.moduleAbbreviation
        val bookNumber = item.annotation.bookNumber
        // The native start and end chapter and verse are mapped back to current-reference
        // numbering, using the annotation's own book number.
        return BibleWindowStateStore.CurrentVerseRange(
            start = store.nativeVerseAsCurrentReference(
                module, bookNumber, item.nativeStartChapter, item.nativeStartVerse
            ),
            end = store.nativeVerseAsCurrentReference(
                module, bookNumber, item.nativeEndChapter, item.nativeEndVerse
            )
        )
    }
}
