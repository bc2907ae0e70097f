/*
 * Drives a single annotation editor for a Bible verse range: it turns UI events into changes of
 * one AnnotationsState flow and emits one-off outcomes (Saved, Deleted, Dismiss,
 * UpdateProfileContent) through a buffered channel read as a flow. Open loads or creates the
 * collection through the repository, builds the draft from the request range, then loads book
 * abbreviations and refreshes the range labels and verse preview. Ranges are stored in native
 * versification and converted to the current versification only for labels and position pickers. A
 * sync apply hold is placed on open and released on save, delete, final dismiss or close. Close
 * cancels the scope, so nothing launched afterwards runs.
 */
package ua.fenvovan.mp.feature.annotation

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationActiveCategory
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.annotation.AnnotationIds
import ua.fenvovan.mp.domain.annotation.AnnotationPaths
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

/**
 * By default now yields Clock.System.now() as an ISO-8601 string, and the scope pairs the main
 * dispatcher with a SupervisorJob, so one failed launch does not cancel the others.
 */
@OptIn(ExperimentalTime::class)
class AnnotationBibleEditorViewModel(
    internal val repository: AnnotationCollectionRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val syncApplyGate: SyncApplyGate,
    private val dispatcherProvider: DispatcherProvider,
    private val moduleDataSource: BibleModuleRepository,
    private val moduleStructureRepository: BibleModuleStructureRepository,
    private val verseListPlainTextLoader: BibleVerseListPlainTextLoader,
    internal val now: () -> String = { Clock.System.now().toString() },
    internal val newId: () -> String = { AnnotationIds.newId() },
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {
    // Single source of editor state; every write goes through updateState or a direct update, both
    // atomic.
    private val _state = MutableStateFlow(AnnotationsState())
    internal val stateFlow: MutableStateFlow<AnnotationsState> get() = _state
    val state: StateFlow<AnnotationsState> = _state.asStateFlow()

    // BUFFERED lets the launches send without waiting for a collector; receiveAsFlow hands each
    // command to only one collector.
    private val _commands = Channel<AnnotationBibleEditorUiCommand>(Channel.BUFFERED)
    internal val commandsChannel: Channel<AnnotationBibleEditorUiCommand> get() = _commands
    val commands: Flow<AnnotationBibleEditorUiCommand> = _commands.receiveAsFlow()

    // Replaced on Open and on ProfilePrefsChanged, and updated locally whenever this class emits
    // UpdateProfileContent, so later category resolution sees the newest values.
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT
    // Stays empty until Open; an empty value turns off abbreviation loading and the verse preview.
    private var moduleAbbreviation: String = ""
    // Book number to label, filled by loadBookAbbreviations; empty until then, so labels fall back
    // to the book number.
    private var bookAbbreviationByNumber: Map<Int, String> = emptyMap()
    // Latest loaded collection; requestUsageCounts compares it by identity to drop stale counts.
    internal var collection: AnnotationCollection? = null
    // At most one hold exists at a time; markEditorHold does nothing while this is set.
    private var editorHold: SyncApplyHoldHandle? = null
    private var versePreviewJob: Job? = null
    private var usageCountsJob: Job? = null
    // The collection the shown usage counts were computed from; reset to null whenever the
    // collection is reloaded.
    internal var usageCountsSource: AnnotationCollection? = null
    // Null when the editor creates a new annotation.
    private var editingAnnotationId: String? = null

    // Set once a save or delete has been started, so the editor does not act on it twice.
    private var committed = false

    // Runs synchronously on the caller's thread; anything slow is launched in scope by the
    // handlers.
    fun onEvent(event: AnnotationBibleEditorUiEvent) {
        when (event) {
            is AnnotationBibleEditorUiEvent.Open -> open(event)
            is AnnotationBibleEditorUiEvent.ProfilePrefsChanged -> {
                profilePrefs = event.profilePrefs
                updateState { it.copy(maximizeCommentEntry = event.profilePrefs.annotation.maximizeCommentEntry) }
            }

            AnnotationBibleEditorUiEvent.Close -> close()
            is AnnotationBibleEditorUiEvent.AnnotationDraftChanged -> {
                // The old draft is captured before the update so the range check compares against
                // it; a change that only touches the comment or category skips the label and
                // preview reload.
                val previous = _state.value.annotationDraft
                updateState { it.copy(annotationDraft = event.draft) }
                if (!event.draft.hasSameVerseRangeAs(previous)) {
                    refreshEditorRangeUi()
                }
            }

            is AnnotationBibleEditorUiEvent.CategoryMenuExpandedChanged -> {
                updateState { it.copy(categoryMenuExpanded = event.expanded) }
            }
            AnnotationBibleEditorUiEvent.RequestCategoryUsageCounts -> requestUsageCounts()
            is AnnotationBibleEditorUiEvent.OverflowMenuExpandedChanged -> {
                updateState { it.copy(overflowMenuExpanded = event.expanded) }
            }
            is AnnotationBibleEditorUiEvent.MaximizeCommentEntryChanged -> {
                setMaximizeCommentEntry(event.maximize)
            }
            AnnotationBibleEditorUiEvent.AddCategory -> startAddCategory()
            is AnnotationBibleEditorUiEvent.EditCategory -> startEditCategory(event.categoryId)
            is AnnotationBibleEditorUiEvent.CategoryDraftChanged -> {
                updateState { it.copy(categoryDraft = event.draft) }
            }
            AnnotationBibleEditorUiEvent.SaveCategory -> saveCategory()
            // Both ends share one picker; the target tells applyPickedPosition which end to set.
            AnnotationBibleEditorUiEvent.OpenFromPositionPicker -> openPositionPicker(AnnotationPositionPickerTarget.FROM)
            AnnotationBibleEditorUiEvent.OpenToPositionPicker -> openPositionPicker(AnnotationPositionPickerTarget.TO)
            AnnotationBibleEditorUiEvent.DismissPositionPicker -> {
                updateState { it.copy(positionPickerTarget = null, positionPickerReference = null) }
            }
            is AnnotationBibleEditorUiEvent.PositionPicked -> applyPickedPosition(event.reference)
            AnnotationBibleEditorUiEvent.SaveAnnotation -> saveAnnotation()
            AnnotationBibleEditorUiEvent.DismissEditor -> dismissEditor()
            // Re-enters dismissEditor with the unsaved-changes prompt skipped.
            AnnotationBibleEditorUiEvent.ConfirmDiscardChanges -> dismissEditor(discardChanges = true)
            AnnotationBibleEditorUiEvent.CancelDiscardChanges -> {
                updateState { it.copy(showDiscardAnnotationChangesConfirm = false) }
            }
            AnnotationBibleEditorUiEvent.RequestDeleteConfirm -> {
                updateState { it.copy(showDeleteConfirm = true) }
            }
            AnnotationBibleEditorUiEvent.DismissDeleteConfirm -> {
                updateState { it.copy(showDeleteConfirm = false) }
            }
            AnnotationBibleEditorUiEvent.ConfirmDelete -> confirmDelete()
        }
    }

    private fun open(event: AnnotationBibleEditorUiEvent.Open) {
        // Reopening resets the guard so a previous save or delete does not block this session.
        committed = false
        profilePrefs = event.profilePrefs
        moduleAbbreviation = event.request.bibleModuleAbbreviation
        // A blank collection id falls back to "main".
        val collectionId = event.request.collectionId.ifBlank { "main" }
        val start = event.request.start
        val end = event.request.end
        // The hold is placed before the early return; for a session that is already open it is a
        // no-op because a hold already exists.
        markEditorHold(collectionId)
        // A repeated Open for the same collection and annotation while an editor is shown keeps
        // the current draft instead of reloading it.
        val alreadyOpenSameSession = _state.value.editorKind != AnnotationsEditorKind.NONE &&
            _state.value.collectionId == collectionId &&
            editingAnnotationId == event.editingAnnotationId
        if (alreadyOpenSameSession) {
            return
        }
        editingAnnotationId = event.editingAnnotationId
        scope.launch {
            val loaded = repository.ensureCollection(collectionId, now())
            // If the id is not found in the collection, editing is null and the draft is treated
            // as a new annotation with a null id.
            val editing = event.editingAnnotationId?.let { loaded.annotation(it) }
            // An edited annotation keeps its own category; a new one takes the category chosen
            // from the last-used and profile category ids.
            val categoryId = editing?.categoryId ?: AnnotationActiveCategory.resolveNewAnnotationCategoryId(
                lastCategoryId = profilePrefs.annotation.lastCategoryId,
                profileCategoryId = profilePrefs.annotation.categoryId,
                collection = loaded,
            )
            val category = loaded.category(categoryId)
            collection = loaded
            usageCountsSource = null
            // The verse range always comes from the request, even when an existing annotation is
            // edited.
            updateState {
                it.copy(
                    isLoading = false,
                    collectionId = collectionId,
                    categories = loaded.categories,
                    annotationCountByCategoryId = null,
                    totalAnnotationCount = loaded.annotations.size,
                    editorKind = AnnotationsEditorKind.ANNOTATION,
                    annotationDraft = AnnotationsAnnotationDraft(
                        id = editing?.id,
                        categoryId = categoryId,
                        comment = editing?.comment.orEmpty(),
                        commentIsPreceding = editing?.commentIsPreceding
                            ?: category?.commentsPrecedingByDefault
                            ?: false,
                        bookNumber = start.bookNumber,
                        startChapter = start.chapterNumber,
                        startVerse = start.verseNumber,
                        endChapter = end.chapterNumber,
                        endVerse = end.verseNumber,
                        versificationId = start.versificationId ?: end.versificationId,
                        createdAt = editing?.createdAt,
                        modifiedAt = editing?.modifiedAt,
                    ),
                    maximizeCommentEntry = profilePrefs.annotation.maximizeCommentEntry,
                )
            }
            // A separate update so the baseline equals the draft just written; saveAnnotation
            // compares its categoryId to detect a category change.
            updateState { it.copy(annotationDraftInitial = it.annotationDraft, showDiscardAnnotationChangesConfirm = false) }
            // refreshEditorRangeUi runs at once with whatever abbreviations are loaded;
            // loadBookAbbreviations refreshes again when its map arrives.
            loadBookAbbreviations()
            refreshEditorRangeUi()
        }
    }

    private fun saveAnnotation() {
        val draft = _state.value.annotationDraft
        // The committed flag blocks a second save while the first is in flight.
        if (committed || !_state.value.annotationEditorCanSave) {
            return
        }
        committed = true
        // A new annotation always records its category as last used; an existing one does so only
        // if the category differs from the baseline, e.g. baseline "a" and draft "a" records
        // nothing.
        val categoryPicked = if (draft.id != null) {
            draft.categoryId != _state.value.annotationDraftInitial?.categoryId
        } else {
            true
        }
        // The draft is read before launching, so edits made after the save tap are not written.
        scope.launch {
            // now() is called twice, so a new annotation's createdAt and modifiedAt can differ
            // slightly; an existing annotation keeps its createdAt.
            val createdAt = draft.createdAt ?: now()
            val updatedAt = now()
            val annotation = Annotation(
                id = draft.id ?: newId(),
                categoryId = draft.categoryId,
                bookNumber = draft.bookNumber,
                startChapter = draft.startChapter,
                startVerse = draft.startVerse,
                endChapter = draft.endChapter,
                endVerse = draft.endVerse,
                versificationId = draft.versificationId,
                comment = draft.comment,
                commentIsPreceding = draft.commentIsPreceding,
                createdAt = createdAt,
                modifiedAt = updatedAt,
            )
            // The collection id is read when the coroutine runs, not when save was tapped.
            repository.upsertAnnotation(_state.value.collectionId, annotation, updatedAt)
            if (categoryPicked) {
                rememberLastCategory(annotation.categoryId)
            }
            // The hold is released only after the write and the category update have completed
            // without throwing.
            clearEditorHold()
            _commands.send(AnnotationBibleEditorUiCommand.Saved)
        }.invokeOnCompletion { error ->
            if (error != null) {
                // Failure or cancellation, such as from close, resets the guard so the user can
                // retry.
                committed = false
            }
        }
    }

    private fun confirmDelete() {
        if (committed) {
            return
        }
        // The session's annotation id wins over the draft id; with neither, as for a new
        // annotation, it returns without setting the guard.
        val annotationId = editingAnnotationId ?: _state.value.annotationDraft.id ?: return
        committed = true
        scope.launch {
            // Deletion is stamped with now() as the collection change time.
            repository.deleteAnnotation(_state.value.collectionId, annotationId, now())
            clearEditorHold()
            _commands.send(AnnotationBibleEditorUiCommand.Deleted)
        }.invokeOnCompletion { error ->
            if (error != null) {
                // Same reset as in saveAnnotation so a failed delete can be retried.
                committed = false
            }
        }
    }

    // Backs out one layer per call: an open picker first, then the unsaved-changes prompt, then a
    // category editor back to the annotation editor, and only then the whole editor.
    private fun dismissEditor(discardChanges: Boolean = false) {
        // Once a save or delete has started, the Saved or Deleted command closes the editor
        // instead.
        if (committed) return
        val current = _state.value
        if (current.positionPickerTarget != null) {
            updateState { it.copy(positionPickerTarget = null, positionPickerReference = null) }
            return
        }
        // This check runs before the category layer, so pending annotation changes prompt even
        // while the category editor is shown.
        if (!discardChanges && current.annotationEditorHasChanges) {
            updateState { it.copy(showDiscardAnnotationChangesConfirm = true) }
            return
        }
        // A category editor opened from the annotation editor returns to it without sending
        // Dismiss.
        if (current.editorKind == AnnotationsEditorKind.CATEGORY && current.resumeAnnotationEditor) {
            updateState {
                it.copy(
                    overflowMenuExpanded = false,
                    editorKind = AnnotationsEditorKind.ANNOTATION,
                    categoryMenuExpanded = false,
                    resumeAnnotationEditor = false,
                )
            }
            return
        }
        // The hold is released before Dismiss is sent.
        clearEditorHold()
        updateState {
            it.copy(
                annotationDraftInitial = null,
                showDiscardAnnotationChangesConfirm = false,
            )
        }
        // Launched because dismissEditor is not suspending and send may suspend.
        scope.launch {
            _commands.send(AnnotationBibleEditorUiCommand.Dismiss)
        }
    }

    // resumeAnnotationEditor makes a later dismiss return to the annotation editor rather than
    // close.
    private fun startAddCategory() {
        updateState {
            it.copy(
                overflowMenuExpanded = false,
                editorKind = AnnotationsEditorKind.CATEGORY,
                categoryDraft = AnnotationsCategoryDraft(),
                resumeAnnotationEditor = true,
            )
        }
    }

    private fun startEditCategory(categoryId: String) {
        // A blank id or the id "default" only closes the overflow menu and opens no editor.
        if (categoryId.isBlank() || categoryId == "default") {
            updateState { it.copy(overflowMenuExpanded = false) }
            return
        }
        // An id missing from the loaded categories returns without closing the menu.
        val category = _state.value.categories.firstOrNull { it.id == categoryId } ?: return
        updateState {
            it.copy(
                overflowMenuExpanded = false,
                editorKind = AnnotationsEditorKind.CATEGORY,
                resumeAnnotationEditor = true,
                categoryDraft = AnnotationsCategoryDraft(
                    id = category.id,
                    name = category.name,
                    colorIndex = category.colorIndex,
                    backgroundHighlighting = category.backgroundHighlighting,
                    quickAdding = category.quickAdding,
                    commentsPrecedingByDefault = category.commentsPrecedingByDefault,
                    isDefault = category.isDefault,
                ),
            )
        }
    }

    // Unlike saveAnnotation there is no committed guard, so repeated taps can launch several
    // saves.
    private fun saveCategory() {
        val draft = _state.value.categoryDraft
        val name = draft.name.trim()
        // A name that is empty after trimming is ignored; the saved name is the trimmed one.
        if (name.isEmpty()) return
        scope.launch {
            val updatedAt = now()
            // An existing id keeps that id; a new category gets newId() and isDefault false, and
            // its default flag is set by the second upsert below.
            var saved = draft.id?.let { id ->
                AnnotationCategory(
                    id = id,
                    name = name,
                    colorIndex = draft.colorIndex,
                    backgroundHighlighting = draft.backgroundHighlighting,
                    quickAdding = draft.quickAdding,
                    commentsPrecedingByDefault = draft.commentsPrecedingByDefault,
                )
            } ?: AnnotationCategory(
                id = newId(),
                name = name,
                colorIndex = draft.colorIndex,
                backgroundHighlighting = draft.backgroundHighlighting,
                quickAdding = draft.quickAdding,
                commentsPrecedingByDefault = draft.commentsPrecedingByDefault,
                isDefault = false,
            )
            // The repository's stored copy of the category is preferred; the local one is used if
            // it is not found.
            saved = repository.upsertCategory(_state.value.collectionId, saved, updatedAt).category(saved.id) ?: saved
            // When the draft asks for default but the stored category is not default, a second
            // upsert sets the flag.
            if (draft.isDefault && !saved.isDefault) {
                repository.upsertCategory(_state.value.collectionId, saved.copy(isDefault = true), updatedAt)
            }
            val collectionId = _state.value.collectionId
            val categoryIdForPreferences = saved.id
            // The saved category becomes the last used one, so new annotations pick it up next
            // time.
            rememberLastCategory(categoryIdForPreferences)
            // The collection is reloaded for the new category list; clearing usageCountsSource
            // marks earlier counts as stale.
            val reloaded = repository.ensureCollection(collectionId, now())
            collection = reloaded
            usageCountsSource = null
            // Draft and baseline both switch to the saved category, so that switch alone is not a
            // change, and saveAnnotation's categoryPicked stays false for an existing annotation.
            val draftAfterSave = _state.value.annotationDraft.copy(categoryId = categoryIdForPreferences)
            updateState {
                it.copy(
                    categories = reloaded.categories,
                    editorKind = AnnotationsEditorKind.ANNOTATION,
                    resumeAnnotationEditor = false,
                    categoryDraft = AnnotationsCategoryDraft(),
                    annotationDraft = draftAfterSave,
                    annotationDraftInitial = _state.value.annotationDraftInitial?.copy(categoryId = categoryIdForPreferences),
                )
            }
        }
    }

    private fun openPositionPicker(target: AnnotationPositionPickerTarget) {
        val draft = _state.value.annotationDraft
        val current = when (target) {
            AnnotationPositionPickerTarget.FROM -> {
                // A complete start is shown in the current versification; otherwise the picker
                // opens at a fixed fallback reference.
                if (draft.bookNumber > 0 && draft.startChapter > 0 && draft.startVerse > 0) {
                    toCurrentReference(
                        bookNumber = draft.bookNumber,
                        chapterNumber = draft.startChapter,
                        verseNumber = draft.startVerse,
                        versificationId = draft.versificationId,
                    )
                } else {
                    BibleReference(bookNumber = 10, chapterNumber = 1, verseNumber = 1)
                }
            }
            AnnotationPositionPickerTarget.TO -> {
                // The To picker needs a book; without one the event does nothing.
                if (draft.bookNumber <= 0) return
                // Missing end parts fall back to the start, e.g. start 3:5 with end 0:0 opens the
                // picker at 3:5.
                val chapter = draft.endChapter.takeIf { it > 0 } ?: draft.startChapter
                val verse = draft.endVerse.takeIf { it > 0 } ?: draft.startVerse
                toCurrentReference(draft.bookNumber, chapter, verse, draft.versificationId)
            }
        }
        updateState {
            it.copy(
                positionPickerTarget = target,
                positionPickerReference = current,
            )
        }
    }

    private fun applyPickedPosition(reference: BibleReference) {
        // A pick arriving with no picker open is ignored.
        val target = _state.value.positionPickerTarget ?: return
        val draft = _state.value.annotationDraft
        // The picker works in the current versification; the result is mapped back to the draft's
        // native versification before being stored.
        val native = versificationCoordinator.currentVersification.toNative(reference, draft.versificationId)
        val bookNumber = native.bookNumber
        val chapter = native.chapterNumber
        val verse = native.verseNumber
        val nextDraft = when (target) {
            AnnotationPositionPickerTarget.FROM -> {
                // A new start after the end or in another book moves the end onto the start, e.g.
                // draft 3:5–3:10, pick from 3:12 gives 3:12–3:12; picking 3:2 gives 3:2–3:10.
                val endBeforeStart = draft.endChapter < chapter ||
                    (draft.endChapter == chapter && draft.endVerse < verse) ||
                    draft.bookNumber != bookNumber
                draft.copy(
                    bookNumber = bookNumber,
                    startChapter = chapter,
                    startVerse = verse,
                    endChapter = if (endBeforeStart) chapter else draft.endChapter.coerceAtLeast(1),
                    endVerse = if (endBeforeStart) verse else draft.endVerse.coerceAtLeast(1),
                )
            }
            AnnotationPositionPickerTarget.TO -> {
                // An end before the start, in another book, or with an incomplete start collapses
                // the range to the picked verse, e.g. start 3:5 and pick to 2:1 gives 2:1–2:1.
                val endBeforeStart = bookNumber == draft.bookNumber && (
                    chapter < draft.startChapter || (chapter == draft.startChapter && verse < draft.startVerse)
                    )
                val bookChanged = draft.bookNumber > 0 && bookNumber != draft.bookNumber
                if (draft.bookNumber <= 0 || draft.startChapter <= 0 || draft.startVerse <= 0 || endBeforeStart || bookChanged) {
                    draft.copy(
                        bookNumber = bookNumber,
                        startChapter = chapter,
                        startVerse = verse,
                        endChapter = chapter,
                        endVerse = verse,
                    )
                } else {
                    draft.copy(
                        endChapter = chapter,
                        endVerse = verse,
                    )
                }
            }
        }
        updateState {
            it.copy(
                annotationDraft = nextDraft,
                positionPickerTarget = null,
                positionPickerReference = null,
            )
        }
        // The range changed, so labels and preview are rebuilt.
        refreshEditorRangeUi()
    }

    private fun requestUsageCounts() {
        val loaded = collection ?: return
        // Only the latest request may publish; counts are cleared first so old numbers are not
        // shown as current.
        usageCountsJob?.cancel()
        usageCountsSource = null
        _state.update { it.copy(annotationCountByCategoryId = null) }
        usageCountsJob = scope.launch {
            // Counted on the default dispatcher; a category with no annotations maps to 0, and
            // counts for ids not in the category list are dropped.
            val counts = withContext(dispatcherProvider.default) {
                val countById = loaded.annotationCountsByCategoryId()
                loaded.categories.associate { category ->
                    category.id to (countById[category.id] ?: 0)
                }
            }
            // If Open or saveCategory replaced the collection meanwhile, the result is discarded.
            if (collection !== loaded) return@launch
            usageCountsSource = loaded
            updateState { it.copy(annotationCountByCategoryId = counts) }
        }
    }

    // Releases the hold, resets state and cancels the scope; launches made later on this instance
    // do not run, so it cannot be reopened.
    private fun close() {
        versePreviewJob?.cancel()
        usageCountsJob?.cancel()
        usageCountsSource = null
        collection = null
        clearEditorHold()
        _state.value = AnnotationsState()
        scope.cancel()
    }

    private fun setMaximizeCommentEntry(maximize: Boolean) {
        // The state changes even when the preference already has that value; the command is sent
        // only when it changes.
        updateState { it.copy(maximizeCommentEntry = maximize) }
        val nextPrefs = profilePrefs.copy(
            annotation = profilePrefs.annotation.copy(maximizeCommentEntry = maximize),
        )
        if (nextPrefs == profilePrefs) return
        profilePrefs = nextPrefs
        scope.launch {
            _commands.send(AnnotationBibleEditorUiCommand.UpdateProfileContent(nextPrefs))
        }
    }

    // Suspends on send; a blank id or the already stored id sends nothing.
    internal suspend fun rememberLastCategory(categoryId: String) {
        if (categoryId.isBlank() || categoryId == profilePrefs.annotation.lastCategoryId) return
        val nextPrefs = profilePrefs.copy(
            annotation = profilePrefs.annotation.copy(lastCategoryId = categoryId),
        )
        // Updated locally before sending so the next Open resolves categories with the new value.
        profilePrefs = nextPrefs
        _commands.send(AnnotationBibleEditorUiCommand.UpdateProfileContent(nextPrefs))
    }

    private fun loadBookAbbreviations() {
        val abbreviation = moduleAbbreviation
        if (abbreviation.isBlank()) return
        scope.launch {
            // Each book maps to its abbreviation, or to its title when the abbreviation is blank.
            val fromModule = moduleStructureRepository.listBookDescriptors(abbreviation).associate { descriptor ->
                descriptor.bookNumber to descriptor.abbreviation.ifBlank { descriptor.title }
            }
            // An optional resolver may overlay the module map using the profile's active set
            // names; without one the module map is used as is.
            bookAbbreviationByNumber = bookAbbreviationResolver?.overlayForModule(
                moduleAbbreviation = abbreviation,
                bookAbbreviationByNumber = fromModule,
                activeSetNames = profilePrefs.bookAbbreviation.activeSetNames,
            ) ?: fromModule
            // Labels are rebuilt with the loaded names.
            refreshEditorRangeUi()
        }
    }

    private fun refreshEditorRangeUi() {
        val draft = _state.value.annotationDraft
        // An incomplete start clears both labels and the preview and starts no load.
        if (draft.bookNumber <= 0 || draft.startChapter <= 0 || draft.startVerse <= 0) {
            updateState {
                it.copy(
                    fromLabel = "",
                    toLabel = "",
                    versePreviewText = "",
                    versePreviewLoading = false,
                )
            }
            return
        }
        val current = toCurrentReference(
            bookNumber = draft.bookNumber,
            chapterNumber = draft.startChapter,
            verseNumber = draft.startVerse,
            versificationId = draft.versificationId,
        )
        // A book missing from the map shows its number, e.g. book 40 at 5:3 yields "40 5:3".
        val bookLabel = bookAbbreviationByNumber[current.bookNumber] ?: current.bookNumber.toString()
        val fromLabel = "$bookLabel ${current.chapterNumber}:${current.verseNumber ?: 1}"
        // The To label has no book because both ends of an annotation share draft.bookNumber. It
        // is in the current versification too.
        val toLabel = if (draft.endChapter > 0 && draft.endVerse > 0) {
            val end = toCurrentReference(draft.bookNumber, draft.endChapter, draft.endVerse, draft.versificationId)
            "${end.chapterNumber}:${end.verseNumber}"
        } else {
            ""
        }
        // Loading is set before loadVersePreview, which clears it when the text arrives or when
        // the range is incomplete.
        updateState {
            it.copy(
                fromLabel = fromLabel,
                toLabel = toLabel,
                versePreviewLoading = true,
            )
        }
        loadVersePreview(draft)
    }

    private fun loadVersePreview(draft: AnnotationsAnnotationDraft) {
        // The previous load is cancelled so only the latest range's text reaches the state.
        versePreviewJob?.cancel()
        val abbreviation = moduleAbbreviation
        // The preview needs a module and a complete start and end; otherwise it is cleared.
        if (abbreviation.isBlank() || draft.bookNumber <= 0 || draft.startChapter <= 0 || draft.startVerse <= 0 ||
            draft.endChapter <= 0 || draft.endVerse <= 0
        ) {
            updateState { it.copy(versePreviewText = "", versePreviewLoading = false) }
            return
        }
        versePreviewJob = scope.launch {
            // The loader takes the native range and versification id directly, without converting
            // to the current versification.
            val spans = verseListPlainTextLoader.loadSpansForNativeRange(
                bibleModule = abbreviation,
                bookNumber = draft.bookNumber,
                startChapter = draft.startChapter,
                startVerse = draft.startVerse,
                endChapter = draft.endChapter,
                endVerse = draft.endVerse,
                versificationId = draft.versificationId,
                inlineNumbering = BibleVerseListPlainTextLoader.InlineNumbering.NONE,
            )
            val preview = BibleVerseListTextSpan.plainText(spans)
            updateState { it.copy(versePreviewText = preview, versePreviewLoading = false) }
        }
    }

    // Converts native coordinates of the current module to the current versification for display
    // and for the pickers.
    private fun toCurrentReference(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        versificationId: String?,
    ): BibleReference {
        val native = BibleReferenceNative(
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            moduleAbbreviation = moduleAbbreviation,
        )
        val current = versificationCoordinator.toCurrentForModule(native)
        // The result always carries this module's abbreviation, and the input verse is kept when
        // the mapping returns no verse.
        return current.copy(
            moduleAbbreviation = moduleAbbreviation,
            verseNumber = current.verseNumber ?: verseNumber,
        )
    }

    // Only one hold is placed per session, with a path built from the collection id and a fixed
    // reason id.
    private fun markEditorHold(collectionId: String) {
        if (editorHold != null) return
        editorHold = syncApplyGate.markSyncApplyHold(
            path = AnnotationPaths.collectionPath(collectionId),
            reasonId = "annotations.editor_dirty",
        )
    }

    // Safe to call repeatedly; it releases the hold only when one is held.
    internal fun clearEditorHold() {
        editorHold?.let { syncApplyGate.clearSyncApplyHold(it) }
        editorHold = null
    }

    // MutableStateFlow.update retries on concurrent writes, so the transform may run more than
    // once and must not have side effects.
    internal fun updateState(transform: (AnnotationsState) -> AnnotationsState) {
        _state.update(transform)
    }
}
