/*
 * Handles the annotation list's user actions. Each handler first changes the UI state through
 * updateState. When the change is a stored preference, it then builds a new ProfilePrefs copy,
 * keeps it in profilePrefs and sends it as an UpdateProfileContent command on commandsChannel.
 * Last, it rebuilds the items or reloads the verse texts when the shown list depends on the
 * change. The lateinit scope, commandsChannel, stateFlow and profilePrefs must be assigned before
 * any handler runs, or Kotlin throws UninitializedPropertyAccessException.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.annotation.AnnotationsListInfoType
import ua.fenvovan.mp.domain.annotation.AnnotationsSorting
import ua.fenvovan.mp.domain.profile.ProfilePrefs

internal class AnnotationsViewModel {

    private lateinit var scope: CoroutineScope
    private lateinit var commandsChannel: Channel<AnnotationsUiCommand>

    lateinit var stateFlow: MutableStateFlow<AnnotationsState>

    // Own copy of the profile preferences; changes are sent out as UpdateProfileContent commands
    private lateinit var profilePrefs: ProfilePrefs

    /**
     * Holds the pending debounce coroutine so a newer filter change can cancel it; null until the
     * first change.
     */
    private var filterDebounceJob: Job? = null

    /**
     * The typed text shows at once, but appliedFilterText follows only after 400 ms with no newer
     * call. For example, "a" at 0 ms and "ab" at 100 ms cancel the first job, so appliedFilterText
     * becomes "ab" at about 500 ms.
     */
    private fun filterTextChanged(text: String) {
        updateState { filterTextChangedState(text, it) }
        // Cancelling before launching means only the latest text can ever reach appliedFilterText.
        filterDebounceJob?.cancel()
        filterDebounceJob = scope.launch {
            delay(FILTER_DEBOUNCE_DELAY_MILLIS)
            updateState { it.copy(appliedFilterText = text) }
        }
    }

    private fun toggleItemSelection(annotationId: String) {
        updateState { toggleItemSelectionState(annotationId, it) }
    }

    private fun itemClicked(item: AnnotationsListItem) {
        // In selection mode a tap toggles the item's selection instead of navigating.
        if (stateFlow.value.selectionMode) {
            toggleItemSelection(item.annotation.id)
            return
        }

        // send is a suspending call, so it runs in a coroutine on scope.
        scope.launch {
            commandsChannel.send(AnnotationsUiCommand.NavigateToAnnotation(item.currentStart))
        }
    }

    private fun categoryFilterSelected(categoryId: String) {
        updateState { categoryFilterSelectedState(categoryId, it) }
        // single-tap remember: categoryId as both the filter and the "last picked" target.
        persistListPrefs(categoryId = categoryId,
            sorting = stateFlow.value.sorting,
            pickedCategoryId = categoryId)
        // Rebuilds after the state update so the new category filter is used.
        rebuildItems()
    }

    private fun openListSettings() {
        updateState { openListSettingsState(it) }
    }

    private fun dismissListSettings() {
        updateState { dismissListSettingsState(it) }
    }

    private fun listInfoTypeSelected(infoType: AnnotationsListInfoType) {
        // Captured before updateState so the verse texts reload only when the info type really
        // changes.
        val previous = stateFlow.value.listInfoType
        updateState { listInfoTypeSelectedState(infoType, it) }
        // The other display fields default to the current state values, which is why the state is
        // updated first.
        persistListDisplayPrefs(listInfoType = infoType)
        if (previous != infoType) loadVerseTextsForCurrentItems()
    }

    private fun useTextSearchFilterChanged(enabled: Boolean) {
        updateState { useTextSearchFilterChangedState(enabled, it) }
        persistListDisplayPrefs(useTextSearchFilter = enabled)
    }

    private fun useBookSetFilterChanged(enabled: Boolean) {
        // Read before the update so the list is rebuilt only when the flag really flips.
        val previous = stateFlow.value.useBookSetFilter
        updateState { useBookSetFilterChangedState(enabled, it) }
        persistListDisplayPrefs(useBookSetFilter = enabled)
        if (previous != enabled) rebuildItems()
    }

    private fun showCategoryAlwaysChanged(enabled: Boolean) {
        updateState { showCategoryAlwaysChangedState(enabled, it) }
        persistListDisplayPrefs(showCategoryAlways = enabled)
    }

    private fun showTimestampsChanged(enabled: Boolean) {
        updateState { showTimestampsChangedState(enabled, it) }
        persistListDisplayPrefs(showTimestamps = enabled)
    }

    /** Rotates the info mode, persists it and reloads the verse texts. */
    private fun cycleListInfoType() {
        // The next mode comes from the current state; unlike listInfoTypeSelected, the reload here
        // always happens.
        val next = stateFlow.value.listInfoType.nextInCycle()
        updateState { cycleListInfoTypeState(next, it) }
        persistListDisplayPrefs(listInfoType = next)
        loadVerseTextsForCurrentItems()
    }

    private fun bookSetApplied(event: AnnotationsUiEvent.BookSetApplied) {
        // Sets the selection and custom book sets directly, without an equality check, so a
        // command is sent even when nothing changed.
        val annotationContent = profilePrefs.annotation.copy(selection = event.selection)
        val next = profilePrefs.copy(
            bookSets = profilePrefs.bookSets.copy(customBookSets = event.customBookSets),
            annotation = annotationContent,
        )
        // Stored before sending so later persist calls build on these book sets.
        profilePrefs = next
        updateState { bookSetAppliedState(event, it) }
        scope.launch { commandsChannel.send(AnnotationsUiCommand.UpdateProfileContent(next)) }
        rebuildItems()
    }

    private fun sortingSelected(sorting: AnnotationsSorting) {
        updateState { sortingSelectedState(sorting, it) }
        // No pickedCategoryId is passed, so the stored lastCategoryId stays as it was.
        persistListPrefs(categoryId = stateFlow.value.selectedCategoryId, sorting = sorting)
        rebuildItems()
    }

    private fun applyProfileListPrefs() {
        // Passes this view model itself to the state function.
        updateState { applyProfileListPrefsState(this, it) }
        rebuildItems()
    }

    /**
     * Persists a list-preference change to the profile. Reads the current
     * [profilePrefs.annotation] and overrides only [categoryId], [sorting] and the last
     * category id.
     *
     * @param pickedCategoryId when not null and not blank/"all", becomes
     *   [AnnotationProfileContent.lastCategoryId].
     */
    fun persistListPrefs(
        categoryId: String,
        sorting: AnnotationsSorting,
        pickedCategoryId: String? = null,
    ) {
        // Example: null, " " or "all" keep the profile's lastCategoryId, while "c1" replaces it.
        val lastCategoryId = pickedCategoryId
            ?.takeIf { it.isNotBlank() && it != "all" }
            ?: profilePrefs.annotation.lastCategoryId
        val next = profilePrefs.copy(
            annotation = profilePrefs.annotation.copy(
                categoryId = categoryId,
                lastCategoryId = lastCategoryId,
                sorting = sorting,
            )
        )
        // An equal copy means nothing changed, so no command is sent and profilePrefs is left as
        // it is.
        if (next == profilePrefs) return
        profilePrefs = next
        scope.launch { commandsChannel.send(AnnotationsUiCommand.UpdateProfileContent(next)) }
    }

    /**
     * Persists a list display preference change to the profile
     * (info type, filter flags, category and timestamp display). Reads [profilePrefs.annotation]
     * and overrides only the display fields.
     */
    private fun persistListDisplayPrefs(
        listInfoType: AnnotationsListInfoType = stateFlow.value.listInfoType,
        useTextSearchFilter: Boolean = stateFlow.value.useTextSearchFilter,
        useBookSetFilter: Boolean = stateFlow.value.useBookSetFilter,
        showCategoryAlways: Boolean = stateFlow.value.showCategoryAlways,
        showTimestamps: Boolean = stateFlow.value.showTimestamps,
    ) {
        // Each parameter left out keeps its current state value, so a call that passes one field
        // writes all five fields as they stand in the state.
        val next = profilePrefs.copy(
            annotation = profilePrefs.annotation.copy(
                listInfoType = listInfoType,
                useTextSearchFilter = useTextSearchFilter,
                useBookSetFilter = useBookSetFilter,
                showCategoryAlways = showCategoryAlways,
                showTimestamps = showTimestamps,
            )
        )
        // Skips the command when the display fields already match the profile.
        if (next == profilePrefs) return
        profilePrefs = next
        scope.launch { commandsChannel.send(AnnotationsUiCommand.UpdateProfileContent(next)) }
    }

    /**
     * Persists the maximized-comment-entry flag to the profile.
     */
    private fun setMaximizeCommentEntry(maximize: Boolean) {
        // The state changes even when the profile already holds this value; only the command is
        // skipped.
        updateState { setMaximizeCommentEntryState(maximize, it) }
        val next = profilePrefs.copy(
            annotation = profilePrefs.annotation.copy(maximizeCommentEntry = maximize)
        )
        if (next == profilePrefs) return
        profilePrefs = next
        scope.launch { commandsChannel.send(AnnotationsUiCommand.UpdateProfileContent(next)) }
    }

}

/**
 * Debounce wait in milliseconds before typed filter text is applied.
 */
private const val FILTER_DEBOUNCE_DELAY_MILLIS = 400L
