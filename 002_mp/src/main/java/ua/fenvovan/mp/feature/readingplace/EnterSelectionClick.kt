package ua.fenvovan.mp.feature.readingplace

// Enters selection mode starting from the given place.
internal class EnterSelectionClick(
    private val onEvent: (ReadingPlacesUiEvent) -> Unit,
    private val item: ReadingPlaceListItem,
) : () -> Unit {
    /**
     * Only the place id is sent, not the whole item.
     */
    override fun invoke() = onEvent(ReadingPlacesUiEvent.EnterSelection(item.place.id))
}
