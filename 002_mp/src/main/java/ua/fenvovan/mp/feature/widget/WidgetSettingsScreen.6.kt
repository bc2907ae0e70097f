package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.widget_ancillary_below
import ua.fenvovan.mp.shared.generated.resources.widget_ancillary_indent
import ua.fenvovan.mp.shared.generated.resources.widget_appearance_custom
import ua.fenvovan.mp.shared.generated.resources.widget_appearance_dark
import ua.fenvovan.mp.shared.generated.resources.widget_appearance_light
import ua.fenvovan.mp.shared.generated.resources.widget_background_color
import ua.fenvovan.mp.shared.generated.resources.widget_background_opacity
import ua.fenvovan.mp.shared.generated.resources.widget_comment_text
import ua.fenvovan.mp.shared.generated.resources.widget_invisible_next_prev
import ua.fenvovan.mp.shared.generated.resources.widget_invisible_settings
import ua.fenvovan.mp.shared.generated.resources.widget_position_text
import ua.fenvovan.mp.shared.generated.resources.widget_sample_home_screen_color
import ua.fenvovan.mp.shared.generated.resources.widget_separate_night_colors
import ua.fenvovan.mp.shared.generated.resources.widget_verse_text

// Draws the appearance and preview page: the option rows, the text appearance
// editors, the colour selectors and the preview pane.
@Composable
private fun AppearanceAndPreviewPage(
    state: WidgetSettingsState,
    useNightColors: Boolean,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    val appearance = state.instance.appearance
    // The separate night colours flag only takes effect with a custom background (darkBackground
    // == null). With the dark or light preset it is treated as off, even if the stored flag is
    // still set.
    val separateNightColors = appearance.separateNightColors && appearance.darkBackground == null
    // The preview backdrop uses the night variant only when night mode is on and separate night
    // colours are in effect; otherwise it uses the day colour.
    val previewBackgroundColor = Color(
        DayNightColor.parseColorArgb(appearance.sampleHomeScreenBackgroundColor.resolve(useNightColors && separateNightColors))
    )
    val colors = interfaceStyleColors()
    val textEditorIndent = UiDimensions.spaceLg
    // These titles are resolved once because each is used both as the section heading and as the
    // editor's title.
    val verseTitle = stringResource(Res.string.widget_verse_text)
    val positionTitle = stringResource(Res.string.widget_position_text)
    val commentTitle = stringResource(Res.string.widget_comment_text)
    // Both steppers size their value field from this width, so their values line up.
    val threeDigitWidth = rememberThreeDigitWidth()
    Column(modifier = modifier.fillMaxSize()) {
        // weight(1f) makes this scrolling column take only the height left over, so the preview
        // box below stays visible at the bottom instead of scrolling away.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = dialogHorizontalPadding()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // selectableGroup marks the three radio rows as one group, so accessibility services
            // treat them as a single choice.
            Column(modifier = Modifier.selectableGroup()) {
            // darkBackground has three states: true selects the dark preset, false the light
            // preset, and null a custom background. Exactly one of these three radio rows is
            // checked.
            SettingsRadioRow(
                checked = appearance.darkBackground == true,
                text = stringResource(Res.string.widget_appearance_dark),
                onClick = { updateAppearance(onEvent, appearance) { it.withDarkBackground() } },
            )
            SettingsRadioRow(
                checked = appearance.darkBackground == false,
                text = stringResource(Res.string.widget_appearance_light),
                onClick = { updateAppearance(onEvent, appearance) { it.withLightBackground() } },
            )
            SettingsRadioRow(
                checked = appearance.darkBackground == null,
                text = stringResource(Res.string.widget_appearance_custom),
                onClick = { updateAppearance(onEvent, appearance) { it.withCustomBackground() } },
            ) }
            // Separate night colours can only be chosen for a custom background, so the checkbox
            // is hidden for the dark and light presets.
            if (appearance.darkBackground == null) {
                SettingsCheckboxRow(
                    checked = appearance.separateNightColors,
                    text = stringResource(Res.string.widget_separate_night_colors),
                    onCheckedChange = { updateAppearance(onEvent, appearance) { a -> a.onSeparateNightColorsChanged(it) } },
                )
            }
            SettingsCheckboxRow(
                checked = appearance.invisibleSettingsButton,
                text = stringResource(Res.string.widget_invisible_settings),
                onCheckedChange = { updateAppearance(onEvent, appearance) { a -> a.onInvisibleSettingsChanged(it) } },
            )
            SettingsCheckboxRow(
                checked = appearance.invisibleNextAndPreviousButton,
                text = stringResource(Res.string.widget_invisible_next_prev),
                onCheckedChange = { updateAppearance(onEvent, appearance) { a -> a.onInvisibleNextPrevChanged(it) } },
            )
            Text(text = verseTitle, color = colors.foreground, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
            // Each editor gets the effective separateNightColors value computed above, not the raw
            // stored flag, so the presets never show night colour slots.
            WidgetTextAppearanceEditor(
                value = appearance.verse,
                useNightColors = useNightColors,
                separateNightColors = separateNightColors,
                title = verseTitle,
                onValueChange = { updateAppearance(onEvent, appearance) { a -> a.onVerseAppearanceChanged(it) } },
                modifier = Modifier.padding(start = textEditorIndent, top = 0.dp, end = 0.dp, bottom = 0.dp),
            )
            Text(text = positionTitle, color = colors.foreground, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
            WidgetTextAppearanceEditor(
                value = appearance.position,
                useNightColors = useNightColors,
                separateNightColors = separateNightColors,
                title = positionTitle,
                onValueChange = { updateAppearance(onEvent, appearance) { a -> a.onPositionAppearanceChanged(it) } },
                modifier = Modifier.padding(start = textEditorIndent, top = 0.dp, end = 0.dp, bottom = 0.dp),
            )
            Text(text = commentTitle, color = colors.foreground, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
            WidgetTextAppearanceEditor(
                value = appearance.comment,
                useNightColors = useNightColors,
                separateNightColors = separateNightColors,
                title = commentTitle,
                onValueChange = { updateAppearance(onEvent, appearance) { a -> a.onCommentAppearanceChanged(it) } },
                modifier = Modifier.padding(start = textEditorIndent, top = 0.dp, end = 0.dp, bottom = 0.dp),
            )
            SettingsCheckboxRow(
                checked = appearance.ancillaryInfoBelow,
                text = stringResource(Res.string.widget_ancillary_below),
                onCheckedChange = { updateAppearance(onEvent, appearance) { a -> a.onAncillaryInfoBelowChanged(it) } },
            )
            // The indent stepper covers 0 to 48 dp. The buttons are disabled at either end through
            // canDecrement and canIncrement.
            SettingStepperRow(
                value = appearance.ancillaryInfoIndentDp.toString(),
                onDecrement = { updateAppearance(onEvent, appearance) { it.withAncillaryIndentDecreased() } },
                onIncrement = { updateAppearance(onEvent, appearance) { it.withAncillaryIndentIncreased() } },
                canDecrement = appearance.ancillaryInfoIndentDp > 0,
                canIncrement = appearance.ancillaryInfoIndentDp < 48,
                label = { Text(text = stringResource(Res.string.widget_ancillary_indent), color = colors.foreground) },
                modifier = Modifier.width(threeDigitWidth),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The background colour and opacity only apply to a custom background, so both rows
            // are hidden for the dark and light presets.
            if (appearance.darkBackground == null) {
                WidgetColorSelectionRow(
                    title = stringResource(Res.string.widget_background_color),
                    value = appearance.backgroundColor,
                    useNightColors = useNightColors,
                    separateNightColors = separateNightColors,
                    onValueChange = { updateAppearance(onEvent, appearance) { a -> a.onBackgroundColorChanged(it) } },
                )
                // Opacity covers 0 to 100 percent. The value is shown with a "%" suffix, so this
                // field is 16 dp wider than the indent one. For example, "100%" needs room for the
                // percent sign on top of three digits.
                SettingStepperRow(
                    value = "${appearance.backgroundOpacityPercentage}%",
                    onDecrement = { updateAppearance(onEvent, appearance) { it.withBackgroundOpacityDecreased() } },
                    onIncrement = { updateAppearance(onEvent, appearance) { it.withBackgroundOpacityIncreased() } },
                    canDecrement = appearance.backgroundOpacityPercentage > 0,
                    canIncrement = appearance.backgroundOpacityPercentage < 100,
                    label = { Text(text = stringResource(Res.string.widget_background_opacity), color = colors.foreground) },
                    modifier = Modifier.width(threeDigitWidth + 16.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // The sample home screen colour is shown for every background mode. It only sets the
            // backdrop behind the preview.
            WidgetColorSelectionRow(
                title = stringResource(Res.string.widget_sample_home_screen_color),
                value = appearance.sampleHomeScreenBackgroundColor,
                useNightColors = useNightColors,
                separateNightColors = separateNightColors,
                onValueChange = { updateAppearance(onEvent, appearance) { a -> a.onSampleHomeScreenColorChanged(it) } },
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(previewBackgroundColor)
                .padding(UiDimensions.spaceMd),
            contentAlignment = Alignment.TopStart,
        ) {
            // The preview height is kept between 96 and 160 dp, so it never pushes the settings
            // list out of view.
            WidgetPane(
                snapshot = state.appearancePreview,
                useNightColors = useNightColors,
                appearance = appearance,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp, max = 160.dp),
            )
        }
    }
}
