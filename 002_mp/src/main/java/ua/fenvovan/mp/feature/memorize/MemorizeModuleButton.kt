/*
 * Shows the current module abbreviation as a bold text button that opens a quick-selection
 * dropdown on tap and hands off to a full picker on long press. Two remembered flags drive the
 * menu: whether it is open, and whether it lists every downloaded module. A tap resets the second
 * flag, so each opening starts with the shorter list. Module choices and download requests go
 * straight to the caller's callbacks.
 */
package ua.fenvovan.mp.feature.memorize

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.asStyleColor
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionMenu

@Composable
fun MemorizeModuleButton(
    abbreviation: String,
    quickSelectionInput: WindowModuleQuickSelectionInput,
    onModuleSelected: (String) -> Unit,
    onDownloadMore: () -> Unit,
    onOpenFullPicker: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set by a tap, and cleared by a long press or when the menu asks to be dismissed.
    var expanded by remember { mutableStateOf(false) }
    // Only the menu's own callback sets this to true; a tap sets it back to false.
    var showAllDownloaded by remember { mutableStateOf(false) }
    val contentColor = LocalAppearanceStyle.current.interfaceAppearance.colors
        .secondaryActionForegroundColor
        .asStyleColor()

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // A blank abbreviation shows as a dash so the label never collapses to nothing. Because
        // the clickable modifier comes before the padding, the padded area also responds to
        // touches. A long press closes the dropdown before opening the full picker, so the two
        // never show together.
        Text(
            text = abbreviation.ifBlank { "—" },
            modifier = Modifier
                .widthIn(min = 72.dp)
                .nonFocusableCombinedClickable(
                    onLongClick = {
                        expanded = false
                        onOpenFullPicker()
                    },
                    onClick = {
                        showAllDownloaded = false
                        expanded = true
                    },
                )
                .padding(ButtonDefaults.TextButtonContentPadding),
            color = contentColor,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Gets the raw abbreviation, not the dash shown in place of a blank one.
        WindowModuleQuickSelectionMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            input = quickSelectionInput,
            selectedAbbreviation = abbreviation,
            onModuleSelected = onModuleSelected,
            onDownloadMore = onDownloadMore,
            showAllDownloaded = showAllDownloaded,
            onShowAllDownloaded = { showAllDownloaded = true },
            anchorPosition = InterfaceDropdownAnchorPosition.BELOW,
        )
    }
}
