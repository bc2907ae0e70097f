package ua.fenvovan.mp.feature.bible.position

/** The footer actions of the position selection screen. */
enum class PositionSelectionAction {
    ToggleMode,
    Search,
    PreviousChapter,
    NextChapter,
    RandomChapter,
    MoreDetails,
}

/** One footer action as shown: its glyph, its description, and whether it can be used now. */
data class BiblePositionSelectionAction(
    val action: PositionSelectionAction,
    val glyph: String,
    val contentDescription: String,
    val isEnabled: Boolean = true,
)
