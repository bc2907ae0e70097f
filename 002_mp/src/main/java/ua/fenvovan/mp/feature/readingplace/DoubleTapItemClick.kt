package ua.fenvovan.mp.feature.readingplace

// Reports a double tap on the given place.
internal class DoubleTapItemClick(
    private val onEvent: (ReadingPlacesUiEvent) -> Unit,
    private val item: ReadingPlaceListItem,
) : () -> Unit {
    /**
     * Only the place id is sent, not the whole item.
     */
    override fun invoke() = onEvent(ReadingPlacesUiEvent.DoubleTapItem(item.place.id))
}
