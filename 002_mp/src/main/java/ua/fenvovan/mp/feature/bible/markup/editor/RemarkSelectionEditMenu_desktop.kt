/*
 * Desktop version of the platform hooks: it reports the edit item as supported, so MENU_ONLY is
 * kept, and adds a plain context-menu item.
 */
package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.builder.item
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession

internal val remarkSelectionEditMenuSupported: Boolean = true

@OptIn(ExperimentalFoundationApi::class)
internal fun TextContextMenuBuilderScope.addRemarkSelectionEditItem(
    label: String,
    onClick: (TextContextMenuSession) -> Unit
) {
    // The shared Key identifies this item among the scope's menu entries.
    item(
        key = RemarkSelectionEditMenu.Key,
        label = label,
        onClick = onClick
    )
}
