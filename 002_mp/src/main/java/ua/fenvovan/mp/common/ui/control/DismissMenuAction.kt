package ua.fenvovan.mp.common.ui.control

import androidx.compose.runtime.MutableState

/**
 * Dismisses the combo box menu: the expand-toggle callback fires with `false`, the menu is
 * collapsed and any typed filter is cleared.
 */
internal class DismissMenuAction(
    private val onExpandedChanged: (Boolean) -> Unit,
    private val menuExpanded: MutableState<Boolean>,
    private val filterQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onExpandedChanged(false)
        menuExpanded.value = false
        // Cleared on every dismiss, so a reopened menu starts with an empty filter.
        filterQuery.value = ""
    }
}
