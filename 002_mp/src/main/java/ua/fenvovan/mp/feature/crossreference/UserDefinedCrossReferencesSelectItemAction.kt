/*
 * Binds a list index into a no-argument click handler that reports SelectListItem for that index
 * to onEvent.
 */
package ua.fenvovan.mp.feature.crossreference

internal class UserDefinedCrossReferencesSelectItemAction(
    private val onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onEvent(UserDefinedCrossReferencesUiEvent.SelectListItem(index))
    }
}
