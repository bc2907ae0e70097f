/*
 * Holds one snapshot of the user-defined cross-references dialog: the chosen set, both link sides,
 * the item list and the action flags. All fields are val, so a changed state is built with copy.
 */
package ua.fenvovan.mp.feature.crossreference

/**
 * Defaults describe a closed, empty dialog: selectedItemIndex -1 marks no selected row, and every
 * action flag starts false.
 */
data class UserDefinedCrossReferencesState(
    val open: Boolean = false,
    val setAbbreviations: List<String> = emptyList(),
    val setDescriptionsByAbbreviation: Map<String, String> = emptyMap(),
    val selectedSetAbbreviation: String = "",
    val selectedSetDescription: String = "",
    val from: UserDefinedLinkSideState = UserDefinedLinkSideState(),
    val to: UserDefinedLinkSideState = UserDefinedLinkSideState(),
    val items: List<UserDefinedCrossReferenceListItem> = emptyList(),
    val selectedItemIndex: Int = -1,
    val loading: Boolean = false,
    val bookAbbreviationsByNumber: Map<Int, String> = emptyMap(),
    val setEditor: UserDefinedSetEditorState? = null,
    val deleteSetConfirm: UserDefinedDeleteSetConfirm? = null,
    val canAdd: Boolean = false,
    val canDeleteSelected: Boolean = false,
    val canOpenForVerse: Boolean = false,
)
