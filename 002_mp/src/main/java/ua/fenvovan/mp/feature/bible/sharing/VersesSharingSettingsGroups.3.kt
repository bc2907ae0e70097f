package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_allow_ellipsis
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_ancillary_info
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_ancillary_info_ancillary
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_empty_line_after_heading

// Lays out the checkboxes that control what content goes into shared verses.
@Composable
private fun ContentSettingsGroup(
    settings: VersesSharingSettings,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Turning ancillary information off also clears the empty-line-after-headings flag, so
        // that hidden option can never stay on. Turning ancillary information back on leaves the
        // flag false until the user checks it again.
        VersesSharingCheckboxRow(
            text = stringResource(Res.string.verses_sharing_setting_ancillary_info),
            isChecked = settings.copyingAncillaryInformation,
            textAncillary = stringResource(Res.string.verses_sharing_setting_ancillary_info_ancillary),
            onCheckedChange = {
                onSettingsChanged(
                    settings.copy(
                        copyingAncillaryInformation = it,
                        addingEmptyLineAfterHeadings = it && settings.addingEmptyLineAfterHeadings,
                    ),
                )
            },
        )
        // Only offered while ancillary information is being copied.
        if (settings.copyingAncillaryInformation) {
            // Each change copies the current settings, so only addingEmptyLineAfterHeadings
            // differs from what was passed in.
            VersesSharingCheckboxRow(
                text = stringResource(Res.string.verses_sharing_setting_empty_line_after_heading),
                isChecked = settings.addingEmptyLineAfterHeadings,
                onCheckedChange = {
                    onSettingsChanged(
                        settings.copy(
                            addingEmptyLineAfterHeadings = it,
                        ),
                    )
                },
                isAvailable = true,
            )
        }
        // Shown regardless of the ancillary setting, and toggling it changes no other flag.
        VersesSharingCheckboxRow(
            text = stringResource(Res.string.verses_sharing_setting_allow_ellipsis),
            isChecked = settings.allowLeadingAndTrailingEllipsis,
            onCheckedChange = {
                onSettingsChanged(
                    settings.copy(
                        allowLeadingAndTrailingEllipsis = it,
                    ),
                )
            },
        )
    }
}
