package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_book_order_defined_by_module
import ua.fenvovan.mp.shared.generated.resources.check_box_book_order_defined_by_module_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_order_of_books
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_order_of_books_fallback_ancillary

/**
 * Gap between the fallback explanation and the first radio row, larger than the spaceMd used above
 * that text.
 */
private val SettingsRadioGroupTopSpacing = UiDimensions.spaceLg

// Settings block for the order of books: its labels, the module-defined switch and the fallback radio rows.
@Composable
fun SettingsOrderOfBooksContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Read once per composition and compared below; any value other than STANDARD or EASTERN
    // leaves both radio rows unselected.
    val fallback = profilePrefs.bookSets.booksOrderFallback
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_order_of_books)),
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            style = MaterialTheme.typography.bodyLarge,
            color = colors.foreground,
        )
        // The switch holds no local state: it only emits an event, and its position changes only
        // when new profilePrefs arrive.
        SettingsSwitchRow(
            checked = profilePrefs.bookSets.moduleDefinedBooksOrder,
            label = entryContext.highlightedLabel(stringResource(Res.string.check_box_book_order_defined_by_module)),
            onCheckedChange = { checked ->
                onEvent(WorkspaceSettingsUiEvent.ModuleDefinedBooksOrderChanged(checked))
            },
            ancillaryText = stringResource(Res.string.check_box_book_order_defined_by_module_ancillary),
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        )
        // Passed through highlightedLabel like the headings, unlike the switch's ancillary text,
        // which is shown as is.
        Text(
            text = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_order_of_books_fallback_ancillary)),
            modifier = Modifier
                .padding(horizontal = dialogHorizontalPadding())
                .padding(top = UiDimensions.spaceMd),
            style = MaterialTheme.typography.bodySmall,
            color = colors.ancillaryText,
        )
        // selectableGroup marks the radio rows as one single-choice set for accessibility. The
        // rows stay enabled whatever the module-defined switch says.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SettingsRadioGroupTopSpacing)
                .padding(start = UiDimensions.settingsBinaryControlLabelInset)
                .selectableGroup(),
        ) {
            // Selection is driven only by profilePrefs; onSelect reports the choice and does not
            // mark the row itself.
            SettingsRadioRow(
                selected = fallback == BibleBooksOrderFallback.STANDARD,
                onSelect = {
                    onEvent(WorkspaceSettingsUiEvent.BooksOrderFallbackChanged(BibleBooksOrderFallback.STANDARD))
                },
                label = {
                    Text(
                        text = "Standard",
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.foreground,
                    )
                },
                contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
            )
            SettingsRadioRow(
                selected = fallback == BibleBooksOrderFallback.EASTERN,
                onSelect = {
                    onEvent(WorkspaceSettingsUiEvent.BooksOrderFallbackChanged(BibleBooksOrderFallback.EASTERN))
                },
                label = {
                    Text(
                        text = "Eastern",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
            )
        }
    }
}
