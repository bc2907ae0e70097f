package ua.fenvovan.mp.feature.bookabbreviation

/**
 * Top-level UI state for the book abbreviations screen: the same screen
 * handles both the selection list and the edit modals.
 */
data class BookAbbreviationsState(
    val items: List<BookAbbreviationSetListItem> = emptyList(),
    val isLoading: Boolean = true,
    val phase: BookAbbreviationsPhase = BookAbbreviationsPhase.LIST,
    val mutateSelectedNames: Set<String> = emptySet(),
    val editor: BookAbbreviationsEditorDraft? = null,
    val deleteConfirmNames: List<String>? = null,
    val copySourceName: String? = null,
    val copyDraftName: String = "",
    val abbreviationPromptBookNumber: Int? = null,
    val abbreviationPromptValue: String = "",
    val copyFromModuleConfirm: Boolean = false,
    val discardConfirm: Boolean = false,
    /**
     * Abbreviation of the Bible module. While this is blank,
     * [bibleModuleAvailable] is false.
     */
    val bibleModuleAbbreviation: String = "",
) {
    /**
     * Selection mode lasts exactly while at least one name is selected; emptying the set leaves
     * it.
     */
    val selectionMode: Boolean get() = mutateSelectedNames.isNotEmpty()
    /**
     * Sorts case-insensitively, so "bible" comes before "Psalms" even though "P" sorts before "b"
     * in plain ordering. Names that are equal after lowercasing keep their order from items.
     */
    val sortedItems: List<BookAbbreviationSetListItem> get() = items.sortedBy { it.name.lowercase() }
    val existingNames: Set<String> get() = items.map { it.name }.toSet()
    val bibleModuleAvailable: Boolean get() = bibleModuleAbbreviation.isNotBlank()
}
