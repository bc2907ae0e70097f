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
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_show_menu_tab
import ua.fenvovan.mp.shared.generated.resources.check_box_show_menu_tab_subtitle

/**
 * The smooth-scroll range 0..2000 ms in 50 ms steps gives 41 selectable values (2000 / 50 + 1).
 */
private const val SMOOTH_SCROLL_DURATION_MIN_MS = 0
private const val SMOOTH_SCROLL_DURATION_MAX_MS = 2_000
private const val SMOOTH_SCROLL_DURATION_STEP_MS = 50

private const val TTS_PAUSE_BETWEEN_UNITS_MAX_SECONDS = 60
private const val TTS_AUTO_OFF_MAX_CHAPTERS = 99
private const val TTS_AUTO_OFF_MAX_MINUTES = 600

private const val TTS_PITCH_STEP = 0.1f

private const val TTS_RATE_DISPLAY_DECIMAL_PLACES = 2
/**
 * One decimal place matches TTS_PITCH_STEP of 0.1, so each pitch step shows as a distinct value.
 */
private const val TTS_PITCH_DISPLAY_DECIMAL_PLACES = 1

private val SettingsRadioGroupTopSpacing = UiDimensions.spaceLg

@Composable
private fun SettingsLabeledRadioGroup(
    label: AnnotatedString,
    modifier: Modifier = Modifier,
    indentRadios: Boolean = true,
    content: @Composable () -> Unit,
) {
    val colors = interfaceStyleColors()
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            style = MaterialTheme.typography.bodyLarge,
            color = colors.foreground,
        )
        // selectableGroup marks the radios as one group for accessibility, so this Column should
        // hold only the radio rows passed in content.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = SettingsRadioGroupTopSpacing)
                    .then(
                        if (indentRadios) {
                            Modifier.padding(start = UiDimensions.settingsBinaryControlLabelInset)
                        } else {
                            // With indentRadios false the chain is left unchanged, so radios align
                            // with the label's own padding.
                            Modifier
                        },
                    )
                    .selectableGroup(),
        ) {
            content()
        }
    }
}

@Composable
fun SettingsShowMenuTabContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // The switch has no local state; it only shows what profilePrefs holds.
    val showMenuTab = profilePrefs.workspace.showMenuTab
    SettingsSwitchRow(
        checked = showMenuTab,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_show_menu_tab)),
        onCheckedChange = { checked -> onShowMenuTabChecked(onEvent, checked) },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        supportingText = stringResource(Res.string.check_box_show_menu_tab_subtitle),
    )
}
