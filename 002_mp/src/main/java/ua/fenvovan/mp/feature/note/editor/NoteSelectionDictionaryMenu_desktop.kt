/*
 * Adds one dictionary lookup entry to a Compose text context menu, keyed by
 * NoteDictionaryLookupMenuKey and shown with the given label; choosing it passes the menu session
 * to onClick.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.builder.item
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession

fun TextContextMenuBuilderScope.addNoteDictionaryLookupItem(
    label: String,
    onClick: (TextContextMenuSession) -> Unit,
) {
    item(
        key = NoteDictionaryLookupMenuKey,
        label = label,
        onClick = onClick,
    )
}
