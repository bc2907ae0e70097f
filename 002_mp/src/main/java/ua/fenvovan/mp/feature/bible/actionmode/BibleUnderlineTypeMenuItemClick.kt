/*
 * Click action for one dropdown row that first closes the menu by clearing the shared expanded
 * flag.
 */
package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.runtime.MutableState

internal class BibleUnderlineTypeMenuItemClick(
    private val onTypeIndexSelected: (Int) -> Unit,
    private val index: Int,
    private val expanded: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The menu is already closed when onTypeIndexSelected runs, even if that callback throws.
        expanded.value = false
        onTypeIndexSelected(index)
    }
}
