package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_make_verse_current

/**
 * expanded is always true, so the menu shows whenever this composable is composed.
 */
@Composable
private fun BibleScrollSelectionContextMenu(
    onMakeVerseCurrent: () -> Unit,
    onDismiss: () -> Unit,
) {
    DropdownMenu(
        expanded = true,
        onDismissRequest = onDismiss,
    ) {
        DropdownMenuItem(
            text = { Text(stringResource(Res.string.bible_make_verse_current)) },
            onClick = {
                onMakeVerseCurrent()
                onDismiss()
            },
        )
    }
}
