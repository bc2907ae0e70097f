package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_auto_copy
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_cancel_individual_words
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_preserve_list_order
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_preserve_list_order_ancillary

@Composable
private fun BehaviorSettingsGroup(
    settings: VersesSharingSettings,
    context: VersesSharingDialogContext,
    onSettingsChanged: (VersesSharingSettings) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // This exhaustive when over the enum makes any new dialog context a compile error here
        // until its rows are decided.
        when (context) {
            VersesSharingDialogContext.BIBLE_WINDOW -> {
                // Each callback is remembered with settings as a key, so it is rebuilt whenever
                // settings change. A stale copy would otherwise write back outdated values for the
                // other fields.
                VersesSharingCheckboxRow(
                    text = stringResource(Res.string.verses_sharing_setting_auto_copy),
                    checked = settings.autoCopyVerses,
                    onCheckedChange = remember(onSettingsChanged, settings) {
                        { checked -> onSettingsChanged(settings.copy(autoCopyVerses = checked)) }
                    }
                )
                // Like the auto-copy row, this emits the full settings object with only one field
                // replaced.
                VersesSharingCheckboxRow(
                    text = stringResource(Res.string.verses_sharing_setting_cancel_individual_words),
                    checked = settings.cancelIndividualWordsSelectionModeAfterUsage,
                    onCheckedChange = remember(onSettingsChanged, settings) {
                        { checked -> onSettingsChanged(settings.copy(cancelIndividualWordsSelectionModeAfterUsage = checked)) }
                    }
                )
            }
            // The search list has no window-specific behaviour settings.
            VersesSharingDialogContext.SEARCH_LIST -> {}
        }
        // This row is outside the when, so it appears in every context, always below any
        // window-specific rows.
        VersesSharingCheckboxRow(
            text = stringResource(Res.string.verses_sharing_setting_preserve_list_order),
            checked = settings.preservingListItemsSelectionOrder,
            onCheckedChange = remember(onSettingsChanged, settings) {
                { checked -> onSettingsChanged(settings.copy(preservingListItemsSelectionOrder = checked)) }
            },
            ancillary = stringResource(Res.string.verses_sharing_setting_preserve_list_order_ancillary)
        )
    }
}
