/*
 * Moves the module at a fixed index by a signed offset and reports a reordered copy of the draft
 * through the callback.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

internal class ModuleMover(
    private val index: Int,
    private val draft: ModuleSet,
    private val onDraftChanged: (ModuleSet) -> Unit,
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        if (delta == 0) return

        // The target is clamped to the list's bounds: with three items, index 1 and delta -5 gives
        // 0, and delta +5 gives 2.
        val targetIndex = (index + delta).coerceIn(0, draft.moduleAbbreviations.lastIndex)
        if (index == targetIndex) return

        onDraftChanged(
            draft.copy(
                moduleAbbreviations = draft.moduleAbbreviations.moved(index, targetIndex),
            ),
        )
    }
}
