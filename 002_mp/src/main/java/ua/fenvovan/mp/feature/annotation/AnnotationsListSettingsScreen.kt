/*
 * Shows a dialog of settings for the annotations list and turns each user choice into an
 * AnnotationsUiEvent. The popup holds no state of its own: each switch and radio row reads its
 * checked or selected value from the AnnotationsState passed in and calls onEvent on change, so a
 * control only moves once the caller supplies a new state. Controls sit under labels drawn by
 * SettingsSectionLabel, inside a height-capped scrolling column, while the title and a close
 * button stay outside the scroll area. Both the close button and the dialog's own dismiss request
 * call onDismiss.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.annotation.AnnotationsListInfoType
import ua.fenvovan.mp.domain.annotation.AnnotationsSorting
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_book_set_filter
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_category_always
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_info_comments
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_info_verses
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_info_verses_and_comments
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_label_show
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_label_sorting
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_label_use
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_text_search
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_timestamps
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_title
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_bible_order
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_comment
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_created_asc
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_created_desc
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_modified_asc
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_modified_desc

/**
 * Cap for the scrolling options column only; the title sits above that column, so with the
 * dialog's padding the whole popup can grow somewhat taller than this value.
 */
private val AnnotationsListSettingsMaxHeight = 480.dp

/**
 * Annotations list settings popup with its own settings model:
 * limit-to-active-book-set, limit-to-text-search, show-category-always,
 * list-info-type, show-timestamps, and sorting.
 */
@Composable
fun AnnotationsListSettingsPopup(
    state: AnnotationsState,
    onEvent: (AnnotationsUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once here and used only for the close button's tint; SettingsSectionLabel fetches the
    // same colors on its own.
    val colors = interfaceStyleColors()
    // Dismissal by tapping outside or by the back action goes through onDismissRequest to the same
    // onDismiss callback the close button uses, so callers handle one dismiss path.
    StandardDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.wrapContentWidth(),
    ) {
        // Sized to its content rather than to the full dialog width.
        Box(modifier = Modifier.width(IntrinsicSize.Max)) {
        // Placed first in the Box, so the close button declared after it is drawn on top of this
        // column where the two overlap in the top-right corner.
        Column(
            modifier = Modifier
                .wrapContentWidth()
                .padding(dialogContentPadding()),
        ) {
            // The end padding equal to the icon button size keeps a long title from running
            // underneath the close button that is aligned to the Box's top end.
            StandardDialogTitle(
                text = stringResource(Res.string.annotations_list_settings_title),
                modifier = Modifier.fillMaxWidth().padding(end = UiDimensions.iconButtonSize),
            )
            // With IntrinsicSize.Max width, the widest row label decides the width of the column,
            // and the enclosing Box sizes to match. Without the height cap, verticalScroll alone
            // would let the column grow to its full content height.
            Column(
                modifier = Modifier
                    .width(IntrinsicSize.Max)
                    // Scroll this content so every option stays reachable
                    // when the height is capped.
                    .heightIn(max = AnnotationsListSettingsMaxHeight)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            ) {
                // ── Filter toggles ──────────────────────────────────────────
                SettingsSectionLabel(stringResource(Res.string.annotations_list_settings_label_use))
                // Each row is indented by spaceXl at its start, while section labels have no start
                // padding, which makes the rows read as belonging to the label above them. The
                // lambda only forwards the new value; the switch stays as it is until
                // state.useBookSetFilter changes.
                SettingsSwitchRow(
                    checked = state.useBookSetFilter,
                    label = stringResource(Res.string.annotations_list_settings_book_set_filter),
                    onCheckedChange = { onEvent(AnnotationsUiEvent.UseBookSetFilterChanged(it)) },
                    contentPadding = PaddingValues(start = UiDimensions.spaceXl),
                    textStyle = MaterialTheme.typography.bodyMedium,
                )
                // Same pattern as the book set switch: the value comes from
                // state.useTextSearchFilter and changes are sent as UseTextSearchFilterChanged.
                SettingsSwitchRow(
                    checked = state.useTextSearchFilter,
                    label = stringResource(Res.string.annotations_list_settings_text_search),
                    onCheckedChange = { onEvent(AnnotationsUiEvent.UseTextSearchFilterChanged(it)) },
                    contentPadding = PaddingValues(start = UiDimensions.spaceXl),
                    textStyle = MaterialTheme.typography.bodyMedium,
                )

                // ── Display options ─────────────────────────────────────────
                SettingsSectionLabel(stringResource(Res.string.annotations_list_settings_label_show))

                // Listed under the "Show" label together with the info type radio group and the
                // timestamps switch below it.
                SettingsSwitchRow(
                    checked = state.showCategoryAlways,
                    label = stringResource(Res.string.annotations_list_settings_category_always),
                    onCheckedChange = { onEvent(AnnotationsUiEvent.ShowCategoryAlwaysChanged(it)) },
                    contentPadding = PaddingValues(start = UiDimensions.spaceXl),
                    textStyle = MaterialTheme.typography.bodyMedium,
                )
                // The three list info types form one radio group under the
                // "Show" label.
                Column(modifier = Modifier.selectableGroup()) {
                    // A row is selected when state.listInfoType equals its own value, so at most
                    // one of these three rows is selected. If the state holds a value that has no
                    // row here, none of them is shown as selected.
                    SettingsRadioRow(selected = state.listInfoType == AnnotationsListInfoType.VERSES, label = stringResource(Res.string.annotations_list_settings_info_verses), onClick = { onEvent(AnnotationsUiEvent.ListInfoTypeSelected(AnnotationsListInfoType.VERSES)) }, contentPadding = PaddingValues(start = UiDimensions.spaceXl), textStyle = MaterialTheme.typography.bodyMedium)
                    // Clicking sends ListInfoTypeSelected even when this row is already selected;
                    // any filtering of repeated values is left to whoever handles onEvent.
                    SettingsRadioRow(selected = state.listInfoType == AnnotationsListInfoType.COMMENTS, label = stringResource(Res.string.annotations_list_settings_info_comments), onClick = { onEvent(AnnotationsUiEvent.ListInfoTypeSelected(AnnotationsListInfoType.COMMENTS)) }, contentPadding = PaddingValues(start = UiDimensions.spaceXl), textStyle = MaterialTheme.typography.bodyMedium)
                    // Same comparison and event as the two rows above, for the combined
                    // verses-and-comments display.
                    SettingsRadioRow(
                        selected = state.listInfoType == AnnotationsListInfoType.VERSES_AND_COMMENTS,
                        label = stringResource(Res.string.annotations_list_settings_info_verses_and_comments),
                        onClick = { onEvent(AnnotationsUiEvent.ListInfoTypeSelected(AnnotationsListInfoType.VERSES_AND_COMMENTS)) },
                        contentPadding = PaddingValues(start = UiDimensions.spaceXl),
                        textStyle = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Placed after the radio group, so it still belongs to the "Show" section although
                // it is a switch rather than a radio row.
                SettingsSwitchRow(
                    checked = state.showTimestamps,
                    label = stringResource(Res.string.annotations_list_settings_timestamps),
                    onCheckedChange = { onEvent(AnnotationsUiEvent.ShowTimestampsChanged(it)) },
                    contentPadding = PaddingValues(start = UiDimensions.spaceXl),
                    textStyle = MaterialTheme.typography.bodyMedium,
                )

                // ── Sorting ─────────────────────────────────────────────────
                SettingsSectionLabel(stringResource(Res.string.annotations_list_settings_label_sorting))
                // selectableGroup marks these six rows as one group for accessibility services; it
                // does not itself enforce single selection, which comes from comparing each row
                // against the single state.sorting value.
                Column(modifier = Modifier.selectableGroup()) {
                    // Each sorting row follows the same rule: it is selected when state.sorting
                    // equals its AnnotationsSorting value, and clicking sends SortingSelected with
                    // that value.
                    SettingsRadioRow(selected = state.sorting == AnnotationsSorting.BIBLE_ORDER, label = stringResource(Res.string.annotations_sort_bible_order), onClick = { onEvent(AnnotationsUiEvent.SortingSelected(AnnotationsSorting.BIBLE_ORDER)) }, contentPadding = PaddingValues(start = UiDimensions.spaceXl), textStyle = MaterialTheme.typography.bodyMedium)
                    SettingsRadioRow(selected = state.sorting == AnnotationsSorting.COMMENT, label = stringResource(Res.string.annotations_sort_comment), onClick = { onEvent(AnnotationsUiEvent.SortingSelected(AnnotationsSorting.COMMENT)) }, contentPadding = PaddingValues(start = UiDimensions.spaceXl), textStyle = MaterialTheme.typography.bodyMedium)
                    // The created and modified orders each come as an ascending and descending
                    // pair, and each direction is a separate AnnotationsSorting value with its own
                    // row.
                    SettingsRadioRow(selected = state.sorting == AnnotationsSorting.CREATED_ASC, label = stringResource(Res.string.annotations_sort_created_asc), onClick = { onEvent(AnnotationsUiEvent.SortingSelected(AnnotationsSorting.CREATED_ASC)) }, contentPadding = PaddingValues(start = UiDimensions.spaceXl), textStyle = MaterialTheme.typography.bodyMedium)
                    SettingsRadioRow(selected = state.sorting == AnnotationsSorting.CREATED_DESC, label = stringResource(Res.string.annotations_sort_created_desc), onClick = { onEvent(AnnotationsUiEvent.SortingSelected(AnnotationsSorting.CREATED_DESC)) }, contentPadding = PaddingValues(start = UiDimensions.spaceXl), textStyle = MaterialTheme.typography.bodyMedium)
                    SettingsRadioRow(selected = state.sorting == AnnotationsSorting.MODIFIED_ASC, label = stringResource(Res.string.annotations_sort_modified_asc), onClick = { onEvent(AnnotationsUiEvent.SortingSelected(AnnotationsSorting.MODIFIED_ASC)) }, contentPadding = PaddingValues(start = UiDimensions.spaceXl), textStyle = MaterialTheme.typography.bodyMedium)
                    SettingsRadioRow(selected = state.sorting == AnnotationsSorting.MODIFIED_DESC, label = stringResource(Res.string.annotations_sort_modified_desc), onClick = { onEvent(AnnotationsUiEvent.SortingSelected(AnnotationsSorting.MODIFIED_DESC)) }, contentPadding = PaddingValues(start = UiDimensions.spaceXl), textStyle = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // Aligned to TopEnd inside the Box that is sized to the column, so it lands in the
        // dialog's top-right corner, in the space kept free by the title's end padding.
        TaskDialogCloseIconButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.TopEnd),
            tint = colors.foreground,
        )
        }
    }
}

/**
 * Heading for a group of settings rows; it gets the same bodyMedium style the rows use but in
 * SemiBold weight, so the only difference between label and row text is weight and indentation.
 */
@Composable
private fun SettingsSectionLabel(text: String) {
    // Fetched per label rather than passed in, so every label follows the current interface style
    // colors without the caller threading them through.
    val colors = interfaceStyleColors()
    // Not clickable and carries no state; it only separates the filter, display and sorting groups
    // visually.
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold,
        color = colors.foreground,
    )
}
