/*
 * Holds the number of checkable menu items in Compose snapshot state, so anything reading
 * hasCheckableItems recomposes when items register or unregister.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Counts the checkable interface menu items currently in composition. */
internal class InterfaceMenuCheckmarkSlot {
    var checkableItemCount by mutableIntStateOf(0)

    val hasCheckableItems: Boolean
        get() = checkableItemCount > 0

    fun registerCheckableItem() {
        checkableItemCount++
    }

    fun unregisterCheckableItem() {
        checkableItemCount--
    }
}
