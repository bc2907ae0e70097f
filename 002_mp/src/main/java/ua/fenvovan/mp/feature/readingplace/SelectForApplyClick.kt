package ua.fenvovan.mp.feature.readingplace

// Marks the tapped place as the one to apply.
internal class SelectForApplyClick(
    private val onEvent: (ReadingPlacesUiEvent) -> Unit,
    private val item: ReadingPlaceListItem,
) : () -> Unit {
    /**
     * Only the place id is sent, not the whole item.
     */
    override fun invoke() = onEvent(ReadingPlacesUiEvent.SelectForApply(item.place.id))
}
