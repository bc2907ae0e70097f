/*
 * Keeps the state of the reading-places screen: the saved places from the profile, filtered and
 * sorted into a visible list, a multi-select delete mode, an editor for one place, and navigation
 * to a place's stored reference. UI events enter through onEvent. Every change to the
 * reading-place content goes through persist, which replaces the local ProfilePrefs copy, sends it
 * out as an UpdateProfileContent command and rebuilds the list. Open has to come first, because it
 * supplies the module abbreviation, the current book and the seed names. It also starts two
 * coroutines, one loading book descriptors and one checking for missing modules, and each of them
 * rebuilds the list when it finishes. Commands leave through a buffered channel read as a flow,
 * and clear cancels the coroutine scope.
 */
package ua.fenvovan.mp.feature.readingplace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DateTimeFormatter
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

class ReadingPlacesViewModel(
    private val moduleStructureRepository: BibleModuleStructureRepository,
    private val bibleModuleRepository: BibleModuleRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val dateTimeFormatter: DateTimeFormatter,
    dispatcherProvider: DispatcherProvider,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {

    /**
     * The SupervisorJob keeps a failure in one launched coroutine, such as loadBookInfos, from
     * cancelling the other, such as refreshMissingModules. Both resume on dispatcherProvider.main
     * before they touch the plain var fields below.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(ReadingPlacesState())
    val state: StateFlow<ReadingPlacesState> = stateFlow.asStateFlow()

    /**
     * emit uses trySend, so a command is held in the buffer until a collector reads it, and it is
     * dropped if the buffer is full. With receiveAsFlow, each command goes to only one collector.
     */
    private val commandsChannel = Channel<ReadingPlacesUiCommand>(capacity = Channel.BUFFERED)
    val commands: Flow<ReadingPlacesUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * This is the local copy that every rebuild reads. Open, ProfilePrefsChanged, persist and
     * onEditorBookSetApplied replace it.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT
    private var moduleAbbreviation: String = ""
    private var currentBookNumber: Int? = null
    /**
     * These defaults hold until Open replaces them with the seed names the caller passes in.
     */
    private var oldTestamentSeedName: String = "Old Testament"
    private var newTestamentSeedName: String = "New Testament"
    private var ntEpistlesSeedName: String = "New Testament - Epistles"
    /**
     * This set stays empty until refreshMissingModules finishes, so until then isModuleMissing
     * reports false for every place.
     */
    private var missingModuleAbbreviations: Set<String> = emptySet()

    fun onEvent(event: ReadingPlacesUiEvent) {
        when (event) {
            is ReadingPlacesUiEvent.Open -> open(event)
            is ReadingPlacesUiEvent.ProfilePrefsChanged -> {
                // Prefs that arrive from outside replace the local copy and rebuild the list, but
                // they are not sent back as an UpdateProfileContent command.
                profilePrefs = event.content
                rebuildList()
            }
            ReadingPlacesUiEvent.Close -> emit(ReadingPlacesUiCommand.Dismiss)
            is ReadingPlacesUiEvent.FilterTextChanged ->
                persist { it.copy(filter = event.text) }
            is ReadingPlacesUiEvent.SortingSelected ->
                persist { it.copy(sortingType = event.sorting) }
            ReadingPlacesUiEvent.AddClicked -> openEditor(place = null)
            is ReadingPlacesUiEvent.EditClicked -> {
                // An id that matches no saved place is ignored and no editor opens.
                val place = profilePrefs.readingPlace.places.firstOrNull { it.id == event.id } ?: return
                openEditor(place)
            }
            is ReadingPlacesUiEvent.SelectForApply ->
                stateFlow.update { it.copy(draftSelectedId = event.id) }
            is ReadingPlacesUiEvent.EnterSelection ->
                enterSelection(event.id)
            is ReadingPlacesUiEvent.ToggleItemSelection ->
                toggleSelection(event.id)
            is ReadingPlacesUiEvent.DoubleTapItem ->
                onDoubleTapItem(event.id)
            ReadingPlacesUiEvent.ConfirmSelection ->
                confirmSelection()
            ReadingPlacesUiEvent.ExitSelection ->
                stateFlow.update {
                    it.copy(
                        selectionMode = false,
                        selectedIds = emptySet(),
                        showDeleteConfirm = false,
                    )
                }
            // The delete confirmation is only raised when at least one item is selected.
            ReadingPlacesUiEvent.DeleteSelectedClicked ->
                if (stateFlow.value.selectedIds.isNotEmpty()) {
                    stateFlow.update { it.copy(showDeleteConfirm = true) }
                }
            ReadingPlacesUiEvent.ConfirmDeleteSelected ->
                confirmDelete()
            ReadingPlacesUiEvent.DismissDeleteConfirm ->
                stateFlow.update { it.copy(showDeleteConfirm = false) }

            is ReadingPlacesUiEvent.EditorNameChanged ->
                updateEditor { it.copy(name = event.name) }
            is ReadingPlacesUiEvent.EditorColorIndexSelected ->
                updateEditor { it.copy(colorIndex = event.colorIndex.coerceAtLeast(0)) }
            ReadingPlacesUiEvent.EditorOpenBookSetSelector ->
                updateEditor { it.copy(bookSetFlowStart = BookSetSelectionFlowStart.SELECTOR) }
            ReadingPlacesUiEvent.EditorOpenIndividualBooks ->
                updateEditor { it.copy(bookSetFlowStart = BookSetSelectionFlowStart.INDIVIDUAL) }
            ReadingPlacesUiEvent.EditorCloseBookSetFlow ->
                updateEditor { it.copy(bookSetFlowStart = null) }
            is ReadingPlacesUiEvent.EditorBookSetApplied ->
                onEditorBookSetApplied(event)
            // This clears only the target reference and the labels derived from it. The name,
            // colour and book set stay in the editor.
            ReadingPlacesUiEvent.EditorClearTarget ->
                updateEditor {
                    it.copy(
                        reference = null,
                        updatedAt = null,
                        updatedAtLabel = "",
                        positionLabel = "",
                        moduleMissing = false,
                    )
                }
            ReadingPlacesUiEvent.EditorSave -> saveEditor()
            // Cancelling throws the editor away without persisting it. Custom book sets that
            // onEditorBookSetApplied already emitted stay changed.
            ReadingPlacesUiEvent.EditorCancel ->
                stateFlow.update { it.copy(editor = null) }
        }
    }

    fun clear() {
        // After this, no launch in this class starts a coroutine again, so this instance should
        // not receive Open afterwards.
        scope.cancel()
    }

    private fun open(event: ReadingPlacesUiEvent.Open) {
        profilePrefs = event.profilePrefs
        moduleAbbreviation = event.moduleAbbreviation
        currentBookNumber = event.currentBookNumber
        oldTestamentSeedName = event.oldTestamentSeedName
        newTestamentSeedName = event.newTestamentSeedName
        ntEpistlesSeedName = event.ntEpistlesSeedName
        // Localizing runs before the first rebuild, so the list shows localized names right away.
        // The list then appears with empty book infos, and its labels are refreshed when the
        // coroutines finish.
        localizeSeedNamesIfNeeded()
        rebuildList()
        loadBookInfos()
        refreshMissingModules()
    }

    // Seeded places that still carry their default English names get the localized seed names.
    private fun localizeSeedNamesIfNeeded() {
        val content = profilePrefs.readingPlace
        val localized = content.places.map { place ->
            when {
                // A seed is matched by both its id and its exact English default name, so a
                // renamed seed is left alone. For example, old_testament renamed to "My OT" keeps
                // that name.
                place.id == "old_testament" && place.name == "Old Testament" ->
                    place.copy(name = oldTestamentSeedName)
                place.id == "new_testament" && place.name == "New Testament" ->
                    place.copy(name = newTestamentSeedName)
                place.id == "nt_epistles" && place.name == "New Testament - Epistles" ->
                    place.copy(name = ntEpistlesSeedName)
                else -> place
            }
        }
        // Persisting only on a real change keeps every Open from emitting UpdateProfileContent.
        if (localized != content.places) {
            persist { it.copy(places = localized) }
        }
    }

    private fun onDoubleTapItem(id: String) {
        val current = stateFlow.value
        // In selection mode a double tap replaces the whole selection with this one item instead
        // of toggling it.
        if (current.selectionMode) {
            stateFlow.update { it.copy(selectedIds = setOf(id), showDeleteConfirm = false) }
            return
        }
        stateFlow.update { it.copy(draftSelectedId = id) }
        navigateToPlace(id)
    }

    private fun confirmSelection() {
        val id = stateFlow.value.draftSelectedId ?: return
        navigateToPlace(id)
    }

    private fun navigateToPlace(id: String) {
        val place = profilePrefs.readingPlace.places.firstOrNull { it.id == id } ?: return
        // A place without a reference, or one that is not isFilled, produces no navigation
        // command.
        val reference = place.reference?.takeIf { place.isFilled } ?: return
        emit(ReadingPlacesUiCommand.NavigateToPlace(reference))
    }

    private fun enterSelection(id: String) {
        stateFlow.update {
            it.copy(
                selectionMode = true,
                selectedIds = setOf(id),
                showDeleteConfirm = false,
            )
        }
    }

    private fun toggleSelection(id: String) {
        stateFlow.update { current ->
            val selected = current.selectedIds.toMutableSet()
            if (selected.contains(id)) {
                selected.remove(id)
            } else {
                selected.add(id)
            }
            // Removing the last id leaves selection mode and hides the confirmation. For example,
            // with only "a" selected, toggling "a" gives an empty set, selectionMode false and
            // showDeleteConfirm false.
            current.copy(
                selectionMode = selected.isNotEmpty(),
                selectedIds = selected,
                showDeleteConfirm = current.showDeleteConfirm && selected.isNotEmpty(),
            )
        }
    }

    private fun confirmDelete() {
        // The selection is read before persist, because persist rebuilds the list and this set is
        // needed again to clear the draft.
        val selected = stateFlow.value.selectedIds
        persist { it.delete(selected) }
        stateFlow.update { current ->
            val nextDraft = current.draftSelectedId?.takeIf { it !in selected }
            current.copy(
                selectionMode = false,
                selectedIds = emptySet(),
                draftSelectedId = nextDraft,
                showDeleteConfirm = false,
            )
        }
    }

    private fun openEditor(place: ReadingPlace?) {
        val isNew = place == null
        // A new place gets a fresh id here but is not stored until saveEditor.
        val source = place ?: ReadingPlace(id = ReadingPlace.newId(), name = "")
        stateFlow.update {
            it.copy(
                editor = ReadingPlaceEditorState(
                    id = source.id,
                    isNew = isNew,
                    name = source.name,
                    colorIndex = source.colorIndex,
                    bookSet = source.bookSet,
                    reference = source.reference,
                    updatedAt = source.updatedAt,
                    updatedAtLabel = formatUpdatedAt(source.updatedAt),
                    positionLabel = formatPosition(source),
                    moduleMissing = isModuleMissing(source),
                ),
                selectionMode = false,
                selectedIds = emptySet(),
                showDeleteConfirm = false,
            )
        }
        // Book infos are loaded only if none are loaded yet. If the module abbreviation is blank
        // they stay empty, and each editor open tries again.
        if (itBookInfosNeedLoad()) {
            loadBookInfos()
        }
    }

    private fun itBookInfosNeedLoad(): Boolean = stateFlow.value.bookInfos.isEmpty()

    private fun updateEditor(transform: (ReadingPlaceEditorState) -> ReadingPlaceEditorState) {
        stateFlow.update { current ->
            val editor = current.editor ?: return@update current
            current.copy(editor = transform(editor))
        }
    }

    private fun onEditorBookSetApplied(event: ReadingPlacesUiEvent.EditorBookSetApplied) {
        // Custom book sets edited inside the book-set flow are pushed into the profile only when
        // they differ from the current ones.
        if (event.customBookSets != profilePrefs.bookSets.customBookSets) {
            val nextPrefs = profilePrefs.copy(
                bookSets = profilePrefs.bookSets.copy(customBookSets = event.customBookSets),
            )
            profilePrefs = nextPrefs
            emit(ReadingPlacesUiCommand.UpdateProfileContent(nextPrefs))
        }
        updateEditor { it.copy(bookSet = event.selection, bookSetFlowStart = null) }
    }

    private fun saveEditor() {
        val editor = stateFlow.value.editor ?: return
        val name = editor.name.trim()
        // A name that is blank after trimming, such as "   ", is rejected silently and the editor
        // stays open.
        if (name.isEmpty()) return
        val place = ReadingPlace(
            id = editor.id,
            name = name,
            colorIndex = editor.colorIndex,
            bookSet = editor.bookSet,
            reference = editor.reference,
            updatedAt = editor.updatedAt,
        )
        // upsert replaces the place with the editor's id or adds a new one. The saved place then
        // becomes the draft selection.
        persist { it.upsert(place) }
        stateFlow.update {
            it.copy(
                editor = null,
                draftSelectedId = place.id,
            )
        }
    }

    private fun persist(transform: (ReadingPlaceProfileContent) -> ReadingPlaceProfileContent) {
        // The order matters: the local prefs are replaced first, so the emitted command and the
        // rebuilt list both see the new content.
        val next = profilePrefs.copy(readingPlace = transform(profilePrefs.readingPlace))
        profilePrefs = next
        emit(ReadingPlacesUiCommand.UpdateProfileContent(next))
        rebuildList()
    }

    private fun rebuildList() {
        val content = profilePrefs.readingPlace
        val sorted = content.sorted()
        val query = SearchQuery.parse(content.filter)
        val items = sorted.mapNotNull { place ->
            val positionLabel = formatPosition(place)
            // The filter is matched against both the name and the formatted position label, so a
            // query can hit a book abbreviation shown in the label.
            val matches = query.matchesAnyField(
                listOf(place.name, positionLabel),
            )
            if (!matches) return@mapNotNull null
            ReadingPlaceListItem(
                place = place,
                referenceLabel = positionLabel,
                updatedAtLabel = formatUpdatedAt(place.updatedAt),
                moduleMissing = isModuleMissing(place),
            )
        }
        stateFlow.update { current ->
            val draft = current.draftSelectedId?.takeIf { id -> content.places.any { it.id == id } }
            current.copy(
                places = content.places,
                visiblePlaces = items,
                filter = content.filter,
                sortingType = content.sortingType,
                draftSelectedId = draft,
                customBookSets = profilePrefs.bookSets.customBookSets,
                currentBookNumber = currentBookNumber,
                missingModuleAbbreviations = missingModuleAbbreviations,
            )
        }
    }

    private fun loadBookInfos() {
        val module = moduleAbbreviation
        if (module.isBlank()) return
        scope.launch {
            val loaded = moduleStructureRepository.listBookDescriptors(module)
                .map { descriptor ->
                    BookSetBookInfo(
                        bookNumber = descriptor.bookNumber,
                        abbreviation = descriptor.abbreviation.ifBlank { descriptor.title },
                        title = descriptor.longName.ifBlank { descriptor.title },
                    )
                }
            val bookInfos = BookSetBookInfo.overlayDesiredAbbreviations(
                loaded,
                module,
                bookAbbreviationResolver,
                profilePrefs.bookAbbreviation.activeSetNames,
            )
            // The new book infos are passed in explicitly. The default argument reads
            // stateFlow.value, which still holds the old list inside this update.
            stateFlow.update { current ->
                current.copy(
                    bookInfos = bookInfos,
                    editor = current.editor?.copy(
                        positionLabel = formatPosition(current.editor, bookInfos),
                    ),
                )
            }
            // The list is rebuilt so its position labels use the abbreviations that were just
            // loaded.
            rebuildList()
        }
    }

    private fun refreshMissingModules() {
        // These are the distinct modules that places refer to. Places with no reference add
        // nothing.
        val modules = profilePrefs.readingPlace.places
            .mapNotNull { it.reference?.moduleAbbreviation }
            .distinct()
        scope.launch {
            // The window's own module is prepared too, but it is never checked for being missing.
            versificationCoordinator.ensureModulesPrepared(modules + moduleAbbreviation)
            if (modules.isEmpty()) {
                missingModuleAbbreviations = emptySet()
                rebuildList()
                refreshEditorPositionLabel()
                return@launch
            }
            // A module counts as missing when loadInfo returns null. For example, if places refer
            // to "A" and "B" and only "B" loads as null, the set is {B}.
            missingModuleAbbreviations = modules
                .filter { bibleModuleRepository.loadInfo(it) == null }
                .toSet()
            rebuildList()
            refreshEditorPositionLabel()
        }
    }

    private fun refreshEditorPositionLabel() {
        stateFlow.update { current ->
            val editor = current.editor ?: return@update current
            current.copy(editor = editor.copy(positionLabel = formatPosition(editor)))
        }
    }

    private fun formatPosition(
        place: ReadingPlace,
        bookInfos: List<BookSetBookInfo> = stateFlow.value.bookInfos,
    ): String =
        ReadingPlacePositionLabel.format(
            place = place,
            windowModuleAbbreviation = moduleAbbreviation,
            coordinator = versificationCoordinator,
            bookAbbreviationByNumber = bookAbbreviationByNumber(bookInfos),
            includeModule = profilePrefs.readingPlace.connectedToBibleModules,
        )

    /**
     * This overload builds a temporary ReadingPlace from the editor fields, so unsaved edits are
     * formatted the same way as saved places.
     */
    private fun formatPosition(
        editor: ReadingPlaceEditorState,
        bookInfos: List<BookSetBookInfo> = stateFlow.value.bookInfos,
    ): String =
        formatPosition(
            ReadingPlace(
                id = editor.id,
                name = editor.name,
                colorIndex = editor.colorIndex,
                bookSet = editor.bookSet,
                reference = editor.reference,
                updatedAt = editor.updatedAt,
            ),
            bookInfos,
        )

    private fun bookAbbreviationByNumber(bookInfos: List<BookSetBookInfo>): Map<Int, String> =
        bookInfos.associate { info ->
            info.bookNumber to info.abbreviation.ifBlank { info.title }
        }

    private fun isModuleMissing(place: ReadingPlace): Boolean {
        // When places are not connected to modules, no place is ever flagged as missing.
        if (!profilePrefs.readingPlace.connectedToBibleModules) return false
        // A place without a reference gives a null here, which is not in the set, so the result is
        // false.
        return place.reference?.moduleAbbreviation in missingModuleAbbreviations
    }

    private fun formatUpdatedAt(updatedAt: String?): String =
        updatedAt?.let { dateTimeFormatter.formatStoredInstant(it) }.orEmpty()

    private fun emit(command: ReadingPlacesUiCommand) {
        // The result of trySend is ignored, so a command that cannot be buffered, or that is sent
        // after the channel closes, is lost without notice.
        commandsChannel.trySend(command)
    }

    companion object {
        const val OVERFLOW_SORT_UPDATED = "sort_updated"
        const val OVERFLOW_SORT_NAME = "sort_name"
    }
}
