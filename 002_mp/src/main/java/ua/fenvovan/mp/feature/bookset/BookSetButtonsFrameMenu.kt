/*
 * Shows an overflow icon button that opens a dropdown holding one checkable item for the
 * buttons-background setting. Whether the menu is open is kept locally in remembered state. The
 * checked value comes from the caller, and each toggle is only reported through the callback, so
 * the caller must update showButtonsBackground for the check mark to change.
 */
package ua.fenvovan.mp.feature.bookset

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_cd
import ua.fenvovan.mp.shared.generated.resources.show_buttons_background

@Composable
fun BookSetButtonsFrameMenu(
    showButtonsBackground: Boolean,
    onShowButtonsBackgroundChanged: (Boolean) -> Unit,
) {
    // Local to this composition: the caller cannot open or close the menu, and it starts closed
    // whenever the composable re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // Tapping only opens the menu; it never changes the setting itself.
        SquareIconButton(
            onClick = { expanded = true },
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.bible_position_selection_menu_cd),
            tint = interfaceStyleColors().foreground,
        )
        // Visibility follows expanded directly; the dismiss callback clears it without changing
        // the setting.
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Toggling the option closes the menu first, then reports the inverted value.
            InterfaceDropdownCheckableMenuItem(
                text = { Text(stringResource(Res.string.show_buttons_background)) },
                checked = showButtonsBackground,
                onClick = {
                    expanded = false
                    onShowButtonsBackgroundChanged(!showButtonsBackground)
                },
            )
        }
    }
}
