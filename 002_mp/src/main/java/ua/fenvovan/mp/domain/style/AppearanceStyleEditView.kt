package ua.fenvovan.mp.domain.style

/**
 * In-session state of the Appearance editor: which page is open, which
 * accordion groups are expanded, and where it was scrolled.
 */
data class AppearanceStyleEditView(
    val page: String,
    val expandedGroups: Set<String> = emptySet(),
    val scrollPx: Int = 0,
)
