package ua.fenvovan.mp.feature.modulehtml

/**
 * Defaults describe a closed bar with no matches, where activeMatchIndex -1 pairs with matchCount
 * 0.
 */
data class FindInHtmlDocumentState(
    /** Whether the find-in-page bar is currently shown. */
    val open: Boolean = false,
    /** The text in the find field; kept apart from [findRequest]. */
    val query: String = "",
    val matchCount: Int = 0,
    val activeMatchIndex: Int = -1,
    val findRequest: ModuleHtmlFindRequest = ModuleHtmlFindRequest(),
)
