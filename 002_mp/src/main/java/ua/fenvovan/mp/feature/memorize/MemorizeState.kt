/*
 * Holds the memorize screen's state as one immutable value: the loading flag, list filters and
 * sorting, the selection and expansion id sets, the confirmation flags, and optional nested states
 * that start as null.
 */
package ua.fenvovan.mp.feature.memorize

data class MemorizeState(
    val isLoading: Boolean = true,
    val direction: MemorizeDirection = MemorizeDirection.LIST,
    val collectionId: String = "",
    val collectionName: String = "",
    val listMode: MemorizeListMode = MemorizeListMode.TO_MEMORIZE,
    val filterText: String = "",
    val selectedTags: Set<String> = emptySet(),
    val availableTags: List<String> = emptyList(),
    val sorting: MemorizeListSorting = MemorizeListSorting.DATE_ADDED_DESC,
    val items: List<MemorizeListItem> = emptyList(),
    val selectedIds: Set<String> = emptySet(),
    val expandedIds: Set<String> = emptySet(),
    val showDeleteConfirm: Boolean = false,
    val showMoveConfirm: Boolean = false,
    val preview: MemorizePreviewState? = null,
    val manageProgram: MemorizeManageProgramState? = null,
    val exercise: MemorizeExerciseUiState? = null,
    val settings: MemorizeSettingsUiState = MemorizeSettingsUiState(),
    val speechSubstitutionsEditor: MemorizeSpeechSubstitutionsEditorState? = null,
    val showModuleSelection: Boolean = false,
    val showDeletePreviewConfirm: Boolean = false,
    val showCollectionsManager: Boolean = false,
) {
    /**
     * Selection mode has no flag of its own: it is on exactly while selectedIds holds at least one
     * id, so emptying that set also ends it.
     */
    val selectionMode: Boolean get() = selectedIds.isNotEmpty()
    /**
     * Falls back to the raw id when the name is empty or only whitespace; for example, name "  "
     * with id "c1" gives "c1".
     */
    val titleCollectionLabel: String get() = collectionName.ifBlank { collectionId }
}
