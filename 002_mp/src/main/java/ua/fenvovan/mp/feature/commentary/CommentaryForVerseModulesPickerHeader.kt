/*
 * Renders a full-width header row with a checkbox and label that toggles whether footnote modules
 * are included in the commentary-for-verse module picker. The caller owns the boolean and gets
 * each requested new value through the callback.
 */
package ua.fenvovan.mp.feature.commentary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_include_footnotes

/**
 * Gap between the checkbox and its label, applied through the row's spacedBy arrangement.
 */
private val ModulesByLanguageCheckboxSpacing = UiDimensions.spaceSm

/**
 * Stateless: the checkbox shows only what the caller passes back, so it stays unchanged unless the
 * caller updates its state.
 */
@Composable
internal fun CommentaryForVerseModulesPickerHeader(
    includeFootnoteModules: Boolean,
    onIncludeFootnoteModulesChanged: (Boolean) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Clicking anywhere on the full-width row flips the toggle, the same as the checkbox itself.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
            .clickable { onIncludeFootnoteModulesChanged(!includeFootnoteModules) }
            .padding(
                start = dialogHorizontalPadding(),
                end = dialogHorizontalPadding() + UiDimensions.spaceXs,
            ),
        horizontalArrangement = Arrangement.spacedBy(ModulesByLanguageCheckboxSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox hands its new value straight to the callback, so a tap on it and a tap on
        // the row both report the negated current value.
        Checkbox(
            checked = includeFootnoteModules,
            onCheckedChange = onIncludeFootnoteModulesChanged,
        )
        // The label has no click handler of its own, so taps on it fall to the row's toggle.
        Text(
            text = stringResource(Res.string.commentaries_for_verse_include_footnotes),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
