package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.mutableIntStateOf

/** Counts the checkable interface menu items currently in composition. */
internal class InterfaceMenuCheckmarkSlot {
    /**
     * Backed by Compose state, so readers recompose when the count changes.
     */
    var checkableItemCount by mutableIntStateOf(0)
}
