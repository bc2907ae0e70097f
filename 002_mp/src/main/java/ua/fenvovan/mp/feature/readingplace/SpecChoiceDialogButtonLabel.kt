/*
 * Defines the three buttons of the reading-place choice dialogs and a composable that shows each
 * one as text from the localized string resources.
 */
package ua.fenvovan.mp.feature.readingplace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.reading_places_next
import ua.fenvovan.mp.shared.generated.resources.reading_places_cancel
import ua.fenvovan.mp.shared.generated.resources.reading_places_ok

/** The buttons of the reading-place choice dialogs. */
internal enum class SpecChoiceDialogButton {
    Ok,
    Next,
    Cancel,
}

/** Label text of a choice-dialog button. */
@Composable
internal fun specChoiceDialogButtonLabel(button: SpecChoiceDialogButton) {
    // Each button maps to exactly one string resource, so a new entry needs a new branch here.
    Text(
        when (button) {
            SpecChoiceDialogButton.Ok -> stringResource(Res.string.reading_places_ok)
            SpecChoiceDialogButton.Next -> stringResource(Res.string.reading_places_next)
            SpecChoiceDialogButton.Cancel -> stringResource(Res.string.reading_places_cancel)
        },
    )
}
