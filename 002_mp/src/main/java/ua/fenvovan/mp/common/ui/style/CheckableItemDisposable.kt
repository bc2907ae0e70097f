package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.DisposableEffectResult

/** Takes a checkable item back out of the checkmark slot's count when it leaves composition. */
internal class CheckableItemDisposable(
    private val checkmarkSlot: InterfaceMenuCheckmarkSlot
) : DisposableEffectResult {
    override fun dispose() {
        // Each decrement must pair with exactly one increment when the item enters composition;
        // the count is not guarded against going negative.
        checkmarkSlot.checkableItemCount = checkmarkSlot.checkableItemCount - 1
    }
}
