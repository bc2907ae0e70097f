package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookset.BookSetPreset

/** A single cell in the Selector screen. */
sealed class BookSetSelectorCell {
    /** Cell that opens the individual book selection screen. */
    data object Individual : BookSetSelectorCell()

    // Named preset cell
    data class Preset(val preset: BookSetPreset) : BookSetSelectorCell()

    // User-defined custom-set cell
    data class Custom(val id: String) : BookSetSelectorCell()

    /** Cell that switches to the Custom screen. */
    data object More : BookSetSelectorCell()
}
