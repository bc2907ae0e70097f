package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.widget.WidgetAppearance
import ua.fenvovan.mp.domain.widget.WidgetTextAppearance
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.widget_ancillary_indent
import ua.fenvovan.mp.shared.generated.resources.widget_background_opacity

/**
 * Each appearance helper derives the new value from the appearance it is given. A stale appearance
 * would undo changes made since it was read.
 */
private fun flag(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, checked: Boolean) {
    updateAppearance(onEvent, appearance) { flagAppearance(checked, it) }
}

private fun presentation(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, next: WidgetTextAppearance) {
    updateAppearance(onEvent, appearance) { it.copy(presentation = next) }
}

private fun secondary(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, next: WidgetTextAppearance) {
    updateAppearance(onEvent, appearance) { it.copy(secondary = next) }
}

private fun tertiary(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, next: WidgetTextAppearance) {
    updateAppearance(onEvent, appearance) { it.copy(tertiary = next) }
}

private fun ancillaryInfoFlag(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, checked: Boolean) {
    updateAppearance(onEvent, appearance) { it.copy(showAncillaryInfo = checked) }
}

/** Lowers the ancillary info indent by one dp, not below 0. */
private fun decreaseAncillaryInfoIndent(appearance: WidgetAppearance): WidgetAppearance =
    appearance.copy(ancillaryInfoIndentDp = (appearance.ancillaryInfoIndentDp - 1).coerceAtLeast(0))

/** Raises the ancillary info indent by one dp, not above 48. */
private fun increaseAncillaryInfoIndent(appearance: WidgetAppearance): WidgetAppearance =
    appearance.copy(ancillaryInfoIndentDp = (appearance.ancillaryInfoIndentDp + 1).coerceAtMost(48))

@Composable
private fun RowScope.AncillaryIndentLabel(colors: InterfaceStyleColors) {
    // The weight makes the label take the row's leftover width, pushing the controls after it to
    // the end.
    Text(
        text = stringResource(Res.string.widget_ancillary_indent),
        modifier = Modifier.weight(1f),
        color = colors.foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// The first field is reset to null together with the color.
private fun backgroundColor(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, color: DayNightColor) {
    // The unnamed null binds by position to whatever WidgetAppearance declares first. Reordering
    // its constructor parameters would silently change which field gets cleared here and in the
    // opacity helpers below.
    updateAppearance(onEvent, appearance) { it.copy(null, backgroundColor = color) }
}

/** Lowers the background opacity by one percent, not below 0; the first field is reset to null. */
private fun decreaseBackgroundOpacity(appearance: WidgetAppearance): WidgetAppearance =
    appearance.copy(null, backgroundOpacityPercentage = (appearance.backgroundOpacityPercentage - 1).coerceAtLeast(0))

/** Raises the background opacity by one percent, not above 100; the first field is reset to null. */
private fun increaseBackgroundOpacity(appearance: WidgetAppearance): WidgetAppearance =
    appearance.copy(null, backgroundOpacityPercentage = (appearance.backgroundOpacityPercentage + 1).coerceAtMost(100))

@Composable
private fun RowScope.BackgroundOpacityLabel(colors: InterfaceStyleColors) {
    // Weighted like the indent label, so both settings rows line up.
    Text(
        text = stringResource(Res.string.widget_background_opacity),
        modifier = Modifier.weight(1f),
        color = colors.foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private fun accentColor(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, color: DayNightColor) {
    updateAppearance(onEvent, appearance) { it.copy(accentColor = color) }
}

private fun showSecondFlag(onEvent: (WidgetSettingsUiEvent) -> Unit, prefs: RandomVersePreferences, checked: Boolean) {
    // Only showSecondTranslation changes. Every other random-verse preference is taken from prefs,
    // so prefs must be the current state, or older values are sent back.
    onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(showSecondTranslation = checked)))
}

/**
 * The chapter label, or a dash when it is blank.
 */
@Composable
private fun RandomVerseSecondaryLabel(
    state: WidgetSettingsState,
) {
    // ifBlank also treats a whitespace-only label as blank, so that shows the dash too.
    Text(
        text = state.chapterLabel.ifBlank { "\u2014" },
    )
}

private fun showReferenceFlag(onEvent: (WidgetSettingsUiEvent) -> Unit, prefs: RandomVersePreferences, checked: Boolean) {
    // Same rule as showSecondFlag: prefs must be current, since all of it is re-sent with only
    // showReference replaced.
    onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(showReference = checked)))
}

@Composable
private fun ReadingPlanSummary.readingPlanAbbreviation(): String = abbreviation

private fun selectPlan(onEvent: (WidgetSettingsUiEvent) -> Unit, plan: ReadingPlanSummary) {
    // Only the abbreviation is sent. The plan's description is looked up again from it when
    // displayed.
    onEvent(WidgetSettingsUiEvent.SetReadingPlanAbbreviation(plan.abbreviation))
}

/**
 * The displayed reading-plan value: the abbreviation (a dash when blank) beside the
 * selected plan's description, or an empty description when no plan is found.
 */
@Composable
private fun SelectedReadingPlanRow(
    selectedAbbreviation: String,
    selectedPlan: ReadingPlanSummary?,
    abbreviationColumnWidth: Dp,
    colors: InterfaceStyleColors,
) {
    // A stored abbreviation that matches no offered plan is still shown as it is, next to an empty
    // description, rather than being replaced by the dash.
    ModuleAbbreviationDescriptionRow(
        abbreviation = selectedAbbreviation.ifBlank { "\u2014" },
        description = selectedPlan?.description ?: "",
        abbreviationColumnWidth = abbreviationColumnWidth,
        abbreviationWeight = FontWeight.Bold,
        abbreviationColor = colors.foreground,
        descriptionColor = colors.ancillaryText,
    )
}

/**
 * An offered plan: its abbreviation beside its description.
 */
@Composable
private fun ReadingPlanRow(
    abbreviationColumnWidth: Dp,
    colors: InterfaceStyleColors,
    plan: ReadingPlanSummary,
) {
    ModuleAbbreviationDescriptionRow(
        abbreviation = plan.abbreviation,
        description = plan.description,
        abbreviationColumnWidth = abbreviationColumnWidth,
        abbreviationWeight = FontWeight.SemiBold,
        abbreviationColor = colors.foreground,
        descriptionColor = colors.ancillaryText,
    )
}

/**
 * The value read out for an annotation selection: the [name] as it is.
 */
@Composable
private fun annotationValue(name: String): String =
    name

private fun annotationCollection(onEvent: (WidgetSettingsUiEvent) -> Unit, id: String) {
    onEvent(WidgetSettingsUiEvent.SetAnnotationCollectionId(id))
}

/**
 * The "all" category row is stored as a blank category id.
 */
private fun annotationCategory(onEvent: (WidgetSettingsUiEvent) -> Unit, categoryId: String) {
    // Only the exact, case-sensitive id "all" becomes blank. Every other id is passed on
    // unchanged, so a real category whose id is "all" could never be stored.
    val stored = if (categoryId == "all") "" else categoryId
    onEvent(WidgetSettingsUiEvent.SetAnnotationCategoryId(stored))
}
