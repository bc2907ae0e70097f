/*
 * Keeps the annotations screen state in a MutableStateFlow and derives views from it: the items
 * left after the text filter, report rows for export, and lists sorted by category. Each event
 * handler is a pure function from one state to the next, applied through updateState. When an
 * export into a commentary module succeeds, the form values are written into the in-memory profile
 * preferences. If that changes them, they are sent as an UpdateProfileContent command over the
 * channel.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.DateTimeFormatter
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleFormValues

class AnnotationsViewModel(
    private val dateTimeFormatter: DateTimeFormatter,
    private val commandsChannel: Channel<AnnotationsUiCommand>,
) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope. Main.immediate
     * runs a launched send at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val stateFlow = MutableStateFlow(AnnotationsState())
    /**
     * Starts as a default ProfilePrefs(). It is the baseline used to decide whether new export
     * values are worth sending.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs()

    private fun exportIntoCommentarySucceeded(values: ExportIntoCommentaryModuleFormValues) {
        updateState { exportIntoCommentarySucceededState(it) }
        // The nested copies replace only the four export fields under bible.remarks. Every other
        // preference carries over unchanged.
        val nextPrefs = profilePrefs.copy(
            bible = profilePrefs.bible.copy(
                remarks = profilePrefs.bible.remarks.copy(
                    exportIntoModuleAbbreviation = values.abbreviation,
                    exportIntoModuleDescription = values.description,
                    exportIntoAdditionalInfo = values.additionalInfo,
                    exportIntoModuleLanguage = values.language,
                ),
            ),
        )
        // Exporting again with the same abbreviation, description, additional info and language
        // gives equal prefs, so no duplicate command is sent.
        if (nextPrefs != profilePrefs) {
            profilePrefs = nextPrefs
            // send can suspend when the channel has no room, so it runs in the scope instead of in
            // this non-suspending function.
            scope.launch {
                commandsChannel.send(AnnotationsUiCommand.UpdateProfileContent(nextPrefs))
            }
        }
    }

    // Verse texts are loaded only when verses are requested and some are still missing.
    private suspend fun ensureVerseTextsIfNeeded(
        items: List<AnnotationsListItem>,
        includeVerses: Boolean,
    ): List<AnnotationsListItem> =
        if (includeVerses && items.any { it.verseText.isBlank() }) {
            // Order is kept and only blank entries are loaded. For example, with three items where
            // only the second is blank, loadVerseText is called once.
            items.map { item ->
                if (item.verseText.isBlank()) {
                    item.copy(verseText = loadVerseText(item.annotation))
                } else {
                    item
                }
            }
        } else {
            items
        }

    private fun toReportItem(
        item: AnnotationsListItem,
        includeTimestamps: Boolean = false,
    ): AnnotationsReportItem =
        AnnotationsReportItem(
            categoryName = item.category?.name.orEmpty(),
            referenceLabel = item.referenceLabel,
            text = item.verseText,
            comment = item.annotation.comment,
            createdAt = if (includeTimestamps) {
                // A formatter result that is blank becomes null, so the report sees a missing
                // timestamp rather than an empty string.
                formatAnnotationTimestamp(dateTimeFormatter, item.annotation.createdAt).ifBlank { null }
            } else {
                null
            },
            updatedAt = if (includeTimestamps) {
                formatAnnotationTimestamp(dateTimeFormatter, item.annotation.modifiedAt).ifBlank { null }
            } else {
                null
            },
        )

    /**
     * sortedWith is stable, so items in the same category keep their order. An item with no
     * category sorts under an empty name, ahead of all named ones. For example, "beta", none,
     * "Alpha" sorts to none, "Alpha", "beta".
     */
    private fun sortItemsByCategoryFirst(
        items: List<AnnotationsListItem>,
    ): List<AnnotationsListItem> =
        items.sortedWith(
            compareBy(String.CASE_INSENSITIVE_ORDER) { it.category?.name.orEmpty() },
        )

    /**
     * MutableStateFlow.update may rerun transform if the state changes at the same time, so
     * transforms must have no side effects.
     */
    private fun updateState(transform: (AnnotationsState) -> AnnotationsState) {
        stateFlow.update(transform)
    }

    /**
     * The default argument reads the current state. All items are returned when the filter is off
     * or the parsed query is blank. Otherwise visibleItemsOf gives the text that each item is
     * matched against.
     */
    fun visibleItems(state: AnnotationsState = stateFlow.value): List<AnnotationsListItem> {
        if (!state.useTextSearchFilter) {
            return state.items
        }
        val query = SearchQuery.parse(state.debouncedFilterText)
        if (query.blank) {
            return state.items
        }
        return state.items.filterBySearchQuery(query) { item -> visibleItemsOf(state, item) }
    }

    /**
     * Uses the same two checks as the early returns in visibleItems, so this is true exactly when
     * that method filters.
     */
    fun isTextFilterActive(state: AnnotationsState = stateFlow.value): Boolean =
        state.useTextSearchFilter && !SearchQuery.parse(state.debouncedFilterText).blank

    /**
     * The cast throws ClassCastException for any other event type, so only
     * OverflowMenuExpandedChanged may be routed here. The same holds for the other handlers that
     * cast.
     */
    private fun onEventOverflowMenuExpandedState(
        event: AnnotationsUiEvent,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        overflowMenuExpanded = (event as AnnotationsUiEvent.OverflowMenuExpandedChanged).expanded,
    )

    /**
     * Clearing the category selection also closes the overflow menu.
     */
    private fun onEventSelectionCleared(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        selectedCategoryIds = emptySet(),
        overflowMenuExpanded = false,
    )

    private fun onEventCategoryDropdownExpandedState(
        event: AnnotationsUiEvent,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        categoryDropdownExpanded = (event as AnnotationsUiEvent.CategoryDropdownExpandedChanged).expanded,
    )

    private fun onEventSelectorFlowState(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        bookSetSelectionFlowStart = BookSetSelectionFlowStart.SELECTOR,
    )

    private fun onEventIndividualFlowState(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        bookSetSelectionFlowStart = BookSetSelectionFlowStart.INDIVIDUAL,
    )

    private fun onEventResetFlowState(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        bookSetSelectionFlowStart = null,
    )

    /**
     * Only hides the editor. Drafts, selection and menus keep their values.
     */
    private fun onEventResetAllState(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        isEditorVisible = false,
    )

    private fun onEventCategoryDraftChangedState(
        event: AnnotationsUiEvent,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        categoryDrafts = (event as AnnotationsUiEvent.CategoryDraftChanged).draft,
    )

    /**
     * Closes category editing and forgets which category was being edited. categoryDrafts itself
     * is left as it is.
     */
    private fun onEventClearDraftsState(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        isCategoryEditVisible = false,
        categoryEditId = null,
    )

    private fun onEventAnnotationDraftChangedState(
        event: AnnotationsUiEvent,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        editedAnnotationDraft = (event as AnnotationsUiEvent.AnnotationDraftChanged).draft,
    )

    private fun onEventCategoryMenuExpandedState(
        event: AnnotationsUiEvent,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        categoryMenuExpanded = (event as AnnotationsUiEvent.CategoryMenuExpandedChanged).expanded,
    )
}
