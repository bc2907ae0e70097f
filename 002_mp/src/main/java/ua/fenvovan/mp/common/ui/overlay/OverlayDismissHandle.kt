package ua.fenvovan.mp.common.ui.overlay

/** Owner of one registered dismiss entry. Call [remove] when the overlay closes. */
class OverlayDismissHandle internal constructor(
    val id: Long,
    private val onRemove: () -> Unit,
) {
    /**
     * The remover built by push filters by id, so calling this again changes nothing.
     */
    fun remove() = onRemove()
}
