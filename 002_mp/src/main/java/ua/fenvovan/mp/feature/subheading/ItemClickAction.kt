/*
 * Zero-argument callback that sends ItemClick with its captured item to onEvent on each call.
 */
package ua.fenvovan.mp.feature.subheading

internal class ItemClickAction(
    private val onEvent: (SubheadingsUiEvent) -> Unit,
    private val item: SubheadingItem
) : () -> Unit {

    override fun invoke() = onEvent(SubheadingsUiEvent.ItemClick(item))
}
