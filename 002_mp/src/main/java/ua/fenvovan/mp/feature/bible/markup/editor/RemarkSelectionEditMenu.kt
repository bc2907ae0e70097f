package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode

/**
 * Platform policy for the selection "edit" text-context-menu item on the Remark-note editor.
 *
 * On platforms where the item is not supported, editing is entered via double-tap instead.
 */
internal object RemarkSelectionEditMenu {
    // Key of the edit item in the context menu.
    data object Key

    val isSupported: Boolean get() = remarkSelectionEditMenuSupported

    @OptIn(ExperimentalFoundationApi::class)
    fun addEditItem(
        scope: TextContextMenuBuilderScope,
        label: String,
        onClick: (TextContextMenuSession) -> Unit
    ) = scope.addRemarkSelectionEditItem(label, onClick)

    /**
     * MENU_ONLY entry is menu-presented, so on platforms where the item is absent it falls back
     * to double-tap.
     */
    fun effectiveStartMode(mode: BibleRemarkEditingStartMode): BibleRemarkEditingStartMode =
        if (mode == BibleRemarkEditingStartMode.MENU_ONLY && !isSupported) {
            BibleRemarkEditingStartMode.DOUBLE_TAP
        } else {
            // Any other mode, or MENU_ONLY where the item exists, is kept as requested.
            mode
        }
}
