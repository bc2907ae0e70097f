package ua.fenvovan.mp.feature.readingplace

// Toggles the place's selection while in selection mode.
internal class ToggleItemSelectionClick(
    private val onEvent: (ReadingPlacesUiEvent) -> Unit,
    private val item: ReadingPlaceListItem,
) : () -> Unit {
    /**
     * Only the place id is sent, not the whole item.
     */
    override fun invoke() = onEvent(ReadingPlacesUiEvent.ToggleItemSelection(item.place.id))
}
