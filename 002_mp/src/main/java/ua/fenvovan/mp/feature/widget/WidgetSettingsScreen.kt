/*
 * Renders a two-page settings dialog for a widget in Compose, and every edit leaves it as a
 * WidgetSettingsUiEvent through onEvent. The composables keep no settings of their own: they read
 * WidgetSettingsState and one transient flag that asks for confirmation before an appearance
 * reset. WidgetSettingsScreen chooses the page from state.page and gives header and body to
 * TaskDialogScaffold. The main page shows the module, book-name, update-rate and profile controls,
 * then, once loading ends, the mode tabs and that mode's settings. The appearance page edits a
 * WidgetAppearance through small transform functions, which updateAppearance applies before
 * sending the whole value, and a live preview stays pinned below the scrolling options.
 */
package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTabRow
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.widget.WidgetMode
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.AnnotatedString
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.widget_reset_appearance_confirm
import ua.fenvovan.mp.shared.generated.resources.widget_abbreviate_book_names
import ua.fenvovan.mp.shared.generated.resources.widget_bible_module
import ua.fenvovan.mp.shared.generated.resources.widget_book_names_module
import ua.fenvovan.mp.shared.generated.resources.widget_profile_on_tap
import ua.fenvovan.mp.shared.generated.resources.widget_updates_per_day
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.domain.module.InstalledModule
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry
import ua.fenvovan.mp.feature.profile.profileDisplayName
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.domain.style.DayNightColor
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
import androidx.compose.foundation.layout.RowScope
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.shared.generated.resources.widget_entire_sentence
import ua.fenvovan.mp.shared.generated.resources.widget_first_verse_of_chapter
import ua.fenvovan.mp.shared.generated.resources.widget_in_books
import ua.fenvovan.mp.shared.generated.resources.widget_in_chapter
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary
import ua.fenvovan.mp.shared.generated.resources.widget_reading_plan_abbr
import ua.fenvovan.mp.domain.widget.WidgetAnnotationOrder
import ua.fenvovan.mp.feature.annotation.AnnotationsCategoryDropdown
import ua.fenvovan.mp.shared.generated.resources.widget_annotation_order_by_description
import ua.fenvovan.mp.shared.generated.resources.widget_annotation_order_by_position
import ua.fenvovan.mp.shared.generated.resources.widget_annotation_order_label
import ua.fenvovan.mp.shared.generated.resources.widget_annotation_order_random
import ua.fenvovan.mp.shared.generated.resources.widget_category_id
import ua.fenvovan.mp.shared.generated.resources.widget_collection_id
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import ua.fenvovan.mp.common.ui.control.FenvoVanTextActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.FenvoVanAdaptiveDialogSurface
import ua.fenvovan.mp.common.ui.dialog.FenvoVanPortraitDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.LocalNightMode
import ua.fenvovan.mp.common.ui.style.FenvoVanTypographyTokens
import ua.fenvovan.mp.domain.widget.WidgetAppearance
import ua.fenvovan.mp.shared.generated.resources.widget_appearance_title
import ua.fenvovan.mp.shared.generated.resources.widget_reset_appearance
import ua.fenvovan.mp.shared.generated.resources.widget_settings_title
import ua.fenvovan.mp.shared.generated.resources.dialog_ok_cd
import ua.fenvovan.mp.shared.generated.resources.dialog_action_save
import ua.fenvovan.mp.shared.generated.resources.dialog_action_cancel
import ua.fenvovan.mp.shared.generated.resources.menu_reset_settings
import androidx.compose.runtime.MutableState
import kotlin.collections.listOf
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.cancel
import ua.fenvovan.mp.shared.generated.resources.reset
import ua.fenvovan.mp.shared.generated.resources.widget_mode_annotations
import ua.fenvovan.mp.shared.generated.resources.widget_mode_random_verse
import ua.fenvovan.mp.shared.generated.resources.widget_mode_reading_plan
import ua.fenvovan.mp.shared.generated.resources.widgets_annotation
import ua.fenvovan.mp.shared.generated.resources.widgets_appearance
import ua.fenvovan.mp.shared.generated.resources.widgets_random_verse
import ua.fenvovan.mp.shared.generated.resources.widgets_reading_plan
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences
import ua.fenvovan.mp.domain.widget.WidgetTextAppearance

/**
 * Floor of the abbreviation column, and its width when there are no abbreviations to measure, so a
 * list of very short abbreviations still keeps a steady column.
 */
private val ModuleAbbreviationMinWidth = 40.dp

/**
 * Space added to the right of the abbreviation column, outside its measured width, before a
 * description begins.
 */
private val ModuleAbbreviationGap = UiDimensions.spaceLg

/**
 * Ceiling of the abbreviation column; wider abbreviations are cut with an ellipsis, so
 * descriptions keep most of the row.
 */
private val ModuleAbbreviationMaxWidth = 96.dp

/**
 * App-styled widget configuration screen.
 *
 * Back on the Appearance page navigates back; on any other page it cancels the screen.
 */
@Composable
fun WidgetSettingsScreen(
    state: WidgetSettingsState,
    hostSize: IntSize,
    useNightColors: Boolean,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any page other than APPEARANCE is treated as the main page for the header, the body and the
    // back behaviour.
    val onAppearancePage = state.page == WidgetSettingsPage.APPEARANCE
    // Local (transient) dialog state, not kept across a config change.
    val showResetAppearanceConfirm = remember { mutableStateOf(false) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Keyed on the page and onEvent, so the lambda is rebuilt when either changes; without the
        // page key, a dismissal after a page switch would still run the old branch.
        val onBack = remember(onAppearancePage, onEvent) {
            {
                if (onAppearancePage) onEvent(WidgetSettingsUiEvent.NavigateBack)
                else onEvent(WidgetSettingsUiEvent.Cancel)
            }
        }
        // The same onBack doubles as the scaffold's onDismiss, so a dismissal and the back action
        // cannot drift apart.
        TaskDialogScaffold(
            hostSize = hostSize,
            onDismiss = onBack,
            modifier = Modifier.fillMaxSize(),
            contentPadding = dialogListBodyPadding(),
            header = { WidgetSettingsScaffoldContent(onAppearancePage, onEvent, showResetAppearanceConfirm) },
        ) {
            // The content lambda has a ColumnScope receiver, which is passed on as this.
            WidgetSettingsBody(onAppearancePage, state, useNightColors, onEvent, this)
        }

        // One MutableState object is shared by the header, which sets it to true, and by both
        // dialog buttons and the dismissal below, which set it back to false, so they all act on
        // one flag.
        if (showResetAppearanceConfirm.value) {
            // Remembered without keys, because it only writes the flag, which is the same
            // remembered object for the life of this screen.
            val onDismiss = remember {
                { showResetAppearanceConfirm.value = false }
            }
            // A dismissal and the cancel button only hide the dialog; only the confirm button
            // changes the appearance.
            AppAlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = { ResetAppearancePrimaryButton(onEvent, showResetAppearanceConfirm) },
                dismissButton = { ResetAppearanceSecondaryButton(showResetAppearanceConfirm) },
                text = { ResetAppearanceConfirmText() },
            )
        }
    }
}

@Composable
private fun MainSettingsPage(
    state: WidgetSettingsState,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
) {
    // The common controls come first and stay visible while state.isLoading is true, because the
    // early return below comes after this column.
    Column(
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        CommonWidgetControls(state = state, onEvent = onEvent)
        // Only switches the page through an event; no setting changes here.
        PrimaryActionButton(
            onClick = { onEvent(WidgetSettingsUiEvent.OpenAppearancePage) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(Res.string.widgets_appearance))
        }
    }

    // Mode tabs and mode-specific settings are shown only once loading has finished
    if (state.isLoading) return

    // Tabs follow the declaration order of WidgetMode.entries; the when below is an exhaustive
    // expression, so a new mode will not compile until it gets a label.
    TaskDialogTabRow(
        tabs = WidgetMode.entries,
        selectedTab = state.instance.mode,
        onTabSelected = { onEvent(WidgetSettingsUiEvent.SetMode(it)) },
        tabLabel = { mode ->
            stringResource(
                when (mode) {
                    WidgetMode.RANDOM_VERSE -> Res.string.widgets_random_verse
                    WidgetMode.READING_PLAN -> Res.string.widgets_reading_plan
                    WidgetMode.ANNOTATIONS -> Res.string.widgets_annotation
                },
            )
        },
    )

    Column(
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // Exactly one settings block is composed, the one for the current mode; a tab tap sends
        // SetMode, and the new block appears once the state changes.
        when (state.instance.mode) {
            WidgetMode.RANDOM_VERSE -> RandomVerseSettings(state = state, onEvent = onEvent)
            WidgetMode.READING_PLAN -> ReadingPlanSettings(state = state, onEvent = onEvent)
            WidgetMode.ANNOTATIONS -> AnnotationSettings(state = state, onEvent = onEvent)
        }
    }
}

@Composable
private fun CommonWidgetControls(
    state: WidgetSettingsState,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
) {
    // The options include the stored abbreviation even when that module is not installed; see
    // moduleOptions.
    val bibleModules = moduleOptions(
        installed = state.bibleModules,
        selectedAbbreviation = state.instance.bibleModuleAbbreviation,
    )
    // Exact, case-sensitive match against the stored value. It is null when nothing matches, and
    // the combo box then shows the abbreviation with no description.
    val selectedBibleModule = bibleModules.firstOrNull {
        it.abbreviation == state.instance.bibleModuleAbbreviation
    }
    // One width is measured over the Bible module list and reused for the book-name combo box, so
    // both pickers draw their abbreviation column at the same width.
    val moduleAbbreviationColumnWidth = rememberModuleAbbreviationColumnWidth(
        bibleModules.map { it.abbreviation },
    )

    BibleModuleComboBox(
        label = stringResource(Res.string.widget_bible_module),
        modules = bibleModules,
        selectedModule = selectedBibleModule,
        selectedAbbreviation = state.instance.bibleModuleAbbreviation,
        abbreviationColumnWidth = moduleAbbreviationColumnWidth,
        onModuleSelected = { module ->
            onEvent(WidgetSettingsUiEvent.SetBibleModule(abbreviation = module.abbreviation))
        },
    )

    SettingsCheckboxRow(
        checked = state.instance.abbreviateBookNames,
        label = stringResource(Res.string.widget_abbreviate_book_names),
        onCheckedChange = { checked ->
            onEvent(WidgetSettingsUiEvent.SetAbbreviateBookNames(enabled = checked))
        },
    )

    // The book-name module is optional: null becomes the empty string, which moduleOptions treats
    // as nothing selected, so no placeholder entry is added.
    val bookNameModuleAbbreviation = state.instance.bibleModuleAbbreviationForBookNames.orEmpty()
    val bookNameModules = moduleOptions(
        installed = state.bibleModules,
        selectedAbbreviation = bookNameModuleAbbreviation,
    )
    val selectedBookNameModule = bookNameModules.firstOrNull {
        it.abbreviation == bookNameModuleAbbreviation
    }

    BibleModuleComboBox(
        label = stringResource(Res.string.widget_book_names_module),
        modules = bookNameModules,
        selectedModule = selectedBookNameModule,
        selectedAbbreviation = bookNameModuleAbbreviation,
        abbreviationColumnWidth = moduleAbbreviationColumnWidth,
        onModuleSelected = { module ->
            onEvent(WidgetSettingsUiEvent.SetBookNameModule(abbreviation = module.abbreviation))
        },
    )

    // A fixed value width keeps the stepper row from shifting as the count moves between one and
    // two digits.
    val minimumThreeDigitsWidth = rememberThreeDigitWidth()
    val interfaceColors = interfaceStyleColors()

    // Updates per day stay in 1..24. The buttons are disabled at the ends, and each new count is
    // also clamped, so an increment at 24 would still send 24 and a decrement at 1 would send 1.
    SettingStepperRow(
        valueText = state.instance.numberOfUpdatesPerDay.toString(),
        onDecrement = {
            onEvent(
                WidgetSettingsUiEvent.SetUpdatesPerDay(
                    count = (state.instance.numberOfUpdatesPerDay - 1).coerceAtLeast(1),
                ),
            )
        },
        onIncrement = {
            onEvent(
                WidgetSettingsUiEvent.SetUpdatesPerDay(
                    count = (state.instance.numberOfUpdatesPerDay + 1).coerceAtMost(24),
                ),
            )
        },
        canDecrement = state.instance.numberOfUpdatesPerDay > 1,
        canIncrement = state.instance.numberOfUpdatesPerDay < 24,
        leadingContent = {
            Text(
                text = stringResource(Res.string.widget_updates_per_day),
                style = MaterialTheme.typography.bodyLarge,
                color = interfaceColors.foreground,
            )
        },
        valueModifier = Modifier.width(minimumThreeDigitsWidth),
        valueStyle = MaterialTheme.typography.bodyLarge,
    )

    // Profiles are matched by path. When the stored path matches no profile, the field shows an
    // empty string and no option is marked selected. The picker is disabled while the profile list
    // is empty.
    InterfaceComboBox(
        selectedText = state.profiles
            .firstOrNull { it.path == state.instance.profilePathToActivateOnTap }
            ?.let { profileOptionLabel(it) }
            .orEmpty(),
        options = state.profiles,
        optionLabel = { profile -> profileOptionLabel(profile) },
        onOptionSelected = { profile ->
            onEvent(
                WidgetSettingsUiEvent.SetProfileOnTap(
                    path = profile.path,
                ),
            )
        },
        label = AnnotatedString(stringResource(Res.string.widget_profile_on_tap)),
        modifier = Modifier
            .fillMaxWidth(),
        selectedOption = state.profiles.firstOrNull { it.path == state.instance.profilePathToActivateOnTap },
        enabled = state.profiles.isNotEmpty(),
    )
}

@Composable
private fun BibleModuleComboBox(
    label: String,
    modules: List<InstalledModule>,
    selectedModule: InstalledModule?,
    selectedAbbreviation: String,
    abbreviationColumnWidth: Dp,
    onModuleSelected: (InstalledModule) -> Unit,
) {
    // The closed field and each option row share ModuleAbbreviationDescriptionRow, so the
    // abbreviation column lines up between the field and the open list. In the list, the selected
    // option's abbreviation is bold and the others are medium weight.
    val interfaceStyleColors = interfaceStyleColors()
    // The field text is the stored abbreviation, not the matched module's, so it shows even when
    // selectedModule is null. The picker is disabled only for an empty option list.
    InterfaceComboBox(
        selectedText = selectedAbbreviation,
        options = modules,
        optionLabel = { it.abbreviation },
        onOptionSelected = onModuleSelected,
        label = AnnotatedString(label),
        modifier = Modifier.fillMaxWidth(),
        selectedOption = selectedModule,
        enabled = modules.isNotEmpty(),
        selectedContent = {
            ModuleAbbreviationDescriptionRow(
                abbreviation = selectedAbbreviation,
                description = selectedModule?.description.orEmpty(),
                abbreviationColumnWidth = abbreviationColumnWidth,
                abbreviationWeight = FontWeight.Bold,
                abbreviationColor = interfaceStyleColors.foreground,
                descriptionColor = interfaceStyleColors.foreground,
            )
        },
        optionContent = { module, isSelected ->
            ModuleAbbreviationDescriptionRow(
                abbreviation = module.abbreviation,
                description = module.description,
                abbreviationColumnWidth = abbreviationColumnWidth,
                abbreviationWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                abbreviationColor = interfaceStyleColors.foreground,
                descriptionColor = interfaceStyleColors.foreground,
            )
        },
        // Texts of a module that the combo box matches typed input against
        optionSearchFields = remember { { module: InstalledModule -> listOf(module.abbreviation, module.description) } },
    )
}

@Composable
private fun ModuleAbbreviationDescriptionRow(
    abbreviation: String,
    description: String,
    abbreviationColumnWidth: Dp,
    abbreviationWeight: FontWeight,
    abbreviationColor: Color,
    descriptionColor: Color,
) {
    // A row with a fixed-width abbreviation column, followed by an optional description that fills
    // the rest.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // requiredWidth fixes the column at the measured width whatever the incoming constraints,
        // and the padding outside it adds the gap, so every row starts its description at the same
        // x. Longer text ends in an ellipsis on one line.
        Text(
            text = abbreviation,
            color = abbreviationColor,
            fontWeight = abbreviationWeight,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier
                .padding(end = ModuleAbbreviationGap)
                .requiredWidth(abbreviationColumnWidth),
        )
        // Blank descriptions, such as the empty ones on placeholder entries from moduleOptions,
        // draw nothing, which leaves only the abbreviation. A present description takes the
        // remaining width with weight 1 and wraps to at most two lines.
        if (description.isNotBlank()) {
            Text(
                text = description,
                color = descriptionColor,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Width of the widest abbreviation rendered in bold label text on one line,
 * clamped to [ModuleAbbreviationMinWidth]..[ModuleAbbreviationMaxWidth].
 */
@Composable
private fun rememberModuleAbbreviationColumnWidth(abbreviations: List<String>): Dp {
    // remember compares keys with equals, so a caller's freshly mapped but equal list does not
    // redo the work; distinct skips measuring the same text twice.
    val uniqueAbbreviations = remember(abbreviations) { abbreviations.distinct() }
    val density = LocalDensity.current
    // Measured in bold, the weight the selected field uses, so the column also fits the medium and
    // semibold option rows.
    val textStyle = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
    val textMeasurer = rememberTextMeasurer()
    // The result is cached until the abbreviations, the style or the density change, so text
    // layout runs once and not on every recomposition.
    return remember(uniqueAbbreviations, textStyle, density) {
        if (uniqueAbbreviations.isEmpty()) {
            ModuleAbbreviationMinWidth
        } else {
            // Pixel width of the widest abbreviation laid out on one line; for example, widths of
            // 62, 150 and 90 px give 150 px.
            val widthPx = uniqueAbbreviations.maxOf { abbreviation ->
                textMeasurer.measure(
                    text = AnnotatedString(abbreviation),
                    style = textStyle,
                    maxLines = 1,
                    softWrap = false
                ).size.width
            }
            // Pixels are converted to dp with the current density and then clamped. At density 2,
            // 150 px is 75 dp and is kept, 220 px is 110 dp and becomes 96 dp, and 40 px is 20 dp
            // and becomes 40 dp.
            with(density) { widthPx.toDp() }
                .coerceIn(ModuleAbbreviationMinWidth, ModuleAbbreviationMaxWidth)
        }
    }
}

/** Width of the text "000" in body text on one line. */
@Composable
private fun rememberThreeDigitWidth(): Dp {
    // Uses the same style as the stepper values, so the box matches the digits it holds.
    val textStyle = MaterialTheme.typography.bodyLarge
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Cached per style and density, so the text is measured once and not on every recomposition.
    return remember(textStyle, density) {
        with(density) {
            // Three zeros on one line give a box sized for values of up to three digits.
            textMeasurer.measure(
                text = AnnotatedString("000"),
                style = textStyle,
                maxLines = 1,
                softWrap = false
            ).size.width.toDp()
        }
    }
}

/**
 * Returns [installed] with the trimmed [selectedAbbreviation] prepended if it
 * isn't empty and isn't already present, so the current value still shows up
 * in the picker.
 */
private fun moduleOptions(installed: List<InstalledModule>, selectedAbbreviation: String): List<InstalledModule> {
    // Trimming means an entry is matched by its trimmed text. For example, installed [A, B] with
    // selected " C " gives [C, A, B], where C is a placeholder; selected "A" or "" returns
    // installed unchanged.
    val trimmed = selectedAbbreviation.trim()
    return if (trimmed.isEmpty() || installed.any { it.abbreviation == trimmed }) {
        installed
    } else {
        // The placeholder takes the kind of the first installed module, or ModuleKind.BIBLE when
        // the list is empty. Its language and description are empty, so its row shows only the
        // abbreviation.
        val kind = installed.firstOrNull()?.kind ?: ModuleKind.BIBLE
        listOf(
            InstalledModule(
                kind = kind,
                abbreviation = trimmed,
                language = "",
                description = ""
            )
        ) + installed
    }
}

/**
 * The label comes from profileDisplayName with the entry's base name and default flag; it is used
 * for both the field text and each option.
 */
@Composable
private fun profileOptionLabel(entry: ProfileCatalogEntry): String =
    profileDisplayName(baseName = entry.baseName, isDefault = entry.isDefault)

// Draws the appearance and preview page: the option rows, the text appearance
// editors, the colour selectors and the preview pane.
@Composable
private fun AppearanceAndPreviewPage(
    state: WidgetSettingsState,
    useNightColors: Boolean,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every edit on this page starts from this value and sends a full copy back through
    // updateAppearance.
    val appearance = state.instance.appearance
    // Separate night colours apply only to the custom background. With dark or light chosen, the
    // stored flag is ignored here and by every editor below.
    val separateNightColors = appearance.separateNightColors && appearance.darkBackground == null
    // resolve is given true only when night colours are in use and separate night colours are in
    // effect, so a dark or light background keeps one backdrop colour day and night.
    // parseColorArgb yields the ARGB Int that Color(Int) takes.
    val previewBackgroundColor = Color(
        DayNightColor.parseColorArgb(appearance.sampleHomeScreenBackgroundColor.resolve(useNightColors && separateNightColors))
    )
    val colors = interfaceStyleColors()
    val textEditorIndent = UiDimensions.spaceLg
    val verseTitle = stringResource(Res.string.widget_verse_text)
    val positionTitle = stringResource(Res.string.widget_position_text)
    val commentTitle = stringResource(Res.string.widget_comment_text)
    // One shared width for the indent and opacity steppers, so their values line up.
    val threeDigitWidth = rememberThreeDigitWidth()
    // The outer column splits the height: the options take the remaining space with weight 1 and
    // scroll, while the preview below keeps its own height and stays in view.
    Column(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = dialogHorizontalPadding()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // darkBackground has three states: true selects dark, false light and null custom.
            // selectableGroup marks the three radios as one group for accessibility.
            Column(modifier = Modifier.selectableGroup()) {
            SettingsRadioRow(
                selected = appearance.darkBackground == true,
                label = stringResource(Res.string.widget_appearance_dark),
                onClick = { updateAppearance(onEvent, appearance) { withDarkBackground(it) } },
            )
            SettingsRadioRow(
                selected = appearance.darkBackground == false,
                label = stringResource(Res.string.widget_appearance_light),
                onClick = { updateAppearance(onEvent, appearance) { withLightBackground(it) } },
            )
            SettingsRadioRow(
                selected = appearance.darkBackground == null,
                label = stringResource(Res.string.widget_appearance_custom),
                onClick = { updateAppearance(onEvent, appearance) { withCustomBackground(it) } },
            ) }
            // The night-colour checkbox is offered only for the custom background, the same
            // condition that separateNightColors uses above.
            if (appearance.darkBackground == null) {
                SettingsCheckboxRow(
                    checked = appearance.separateNightColors,
                    label = stringResource(Res.string.widget_separate_night_colors),
                    onCheckedChange = { separateNightColorsChanged(onEvent, appearance, it) },
                )
            }
            SettingsCheckboxRow(
                checked = appearance.invisibleSettingsButton,
                label = stringResource(Res.string.widget_invisible_settings),
                onCheckedChange = { invisibleSettingsButtonChanged(onEvent, appearance, it) },
            )
            // Passes the transform returned by withInvisibleNextAndPreviousButton straight to
            // updateAppearance, with no lambda of its own.
            SettingsCheckboxRow(
                checked = appearance.invisibleNextAndPreviousButton,
                label = stringResource(Res.string.widget_invisible_next_prev),
                onCheckedChange = { updateAppearance(onEvent, appearance, withInvisibleNextAndPreviousButton(it)) },
            )
            // Each text part gets a bold title and an indented editor below it; the title also
            // serves as that editor's colour label.
            Text(text = verseTitle, color = colors.foreground, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
            WidgetTextAppearanceEditor(
                appearance = appearance.verse,
                useNightColors = useNightColors,
                separateNightColors = separateNightColors,
                colorLabel = verseTitle,
                onChange = { verseAppearanceChanged(onEvent, appearance, it) },
                modifier = Modifier.padding(start = textEditorIndent, top = 0.dp, end = 0.dp, bottom = 0.dp),
            )
            Text(text = positionTitle, color = colors.foreground, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
            WidgetTextAppearanceEditor(
                appearance = appearance.position,
                useNightColors = useNightColors,
                separateNightColors = separateNightColors,
                colorLabel = positionTitle,
                onChange = { positionAppearanceChanged(onEvent, appearance, it) },
                modifier = Modifier.padding(start = textEditorIndent, top = 0.dp, end = 0.dp, bottom = 0.dp),
            )
            Text(text = commentTitle, color = colors.foreground, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
            WidgetTextAppearanceEditor(
                appearance = appearance.comment,
                useNightColors = useNightColors,
                separateNightColors = separateNightColors,
                colorLabel = commentTitle,
                onChange = { commentAppearanceChanged(onEvent, appearance, it) },
                modifier = Modifier.padding(start = textEditorIndent, top = 0.dp, end = 0.dp, bottom = 0.dp),
            )
            SettingsCheckboxRow(
                checked = appearance.ancillaryInfoBelow,
                label = stringResource(Res.string.widget_ancillary_below),
                onCheckedChange = { ancillaryInfoBelowChanged(onEvent, appearance, it) },
            )
            // The indent stays within 0..48 dp: the buttons are disabled at the ends, and the
            // helper functions clamp as well.
            SettingStepperRow(
                valueText = appearance.ancillaryInfoIndentDp.toString(),
                onDecrement = { updateAppearance(onEvent, appearance) { decreaseAncillaryInfoIndent(it) } },
                onIncrement = { updateAppearance(onEvent, appearance) { increaseAncillaryInfoIndent(it) } },
                canDecrement = appearance.ancillaryInfoIndentDp > 0,
                canIncrement = appearance.ancillaryInfoIndentDp < 48,
                leadingContent = { AncillaryIndentLabel(colors) },
                valueModifier = Modifier.width(threeDigitWidth),
                valueStyle = MaterialTheme.typography.bodyLarge,
            )
            // Background colour and opacity apply only to the custom background, so they appear
            // only when darkBackground is null.
            if (appearance.darkBackground == null) {
                WidgetColorSelectionRow(
                    label = stringResource(Res.string.widget_background_color),
                    color = appearance.backgroundColor,
                    useNightColors = useNightColors,
                    separateNightColors = separateNightColors,
                    onColorChange = { backgroundColor(onEvent, appearance, it) },
                )
                // Opacity is a percentage in 0..100. The value box gets 16 dp beyond the
                // three-digit width, so a value such as "100%" fits with its sign.
                SettingStepperRow(
                    valueText = "${appearance.backgroundOpacityPercentage}%",
                    onDecrement = { updateAppearance(onEvent, appearance) { decreaseBackgroundOpacity(it) } },
                    onIncrement = { updateAppearance(onEvent, appearance) { increaseBackgroundOpacity(it) } },
                    canDecrement = appearance.backgroundOpacityPercentage > 0,
                    canIncrement = appearance.backgroundOpacityPercentage < 100,
                    leadingContent = { BackgroundOpacityLabel(colors) },
                    valueModifier = Modifier.width(threeDigitWidth + 16.dp),
                    valueStyle = MaterialTheme.typography.bodyLarge,
                )
            }
            // This colour only sets the preview backdrop computed above; accentColor stores it.
            WidgetColorSelectionRow(
                label = stringResource(Res.string.widget_sample_home_screen_color),
                color = appearance.sampleHomeScreenBackgroundColor,
                useNightColors = useNightColors,
                separateNightColors = separateNightColors,
                onColorChange = { accentColor(onEvent, appearance, it) },
            )
        }
        // The preview sits outside the scrolling column, on the sample backdrop colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(previewBackgroundColor)
                .padding(UiDimensions.spaceMd),
            contentAlignment = Alignment.TopStart,
        ) {
            // Renders state.appearancePreview with the appearance being edited, so each change
            // shows at once; its height is held between 96 and 160 dp.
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

@Composable
private fun RandomVerseSettings(
    state: WidgetSettingsState,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
) {
    // Each change copies these prefs with one field altered and sends the whole object in
    // SetRandomVerse.
    val prefs = state.instance.randomVerse
    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.Start,
    ) {
        // inSingleChapter chooses between the two radio rows: false enables the book set chip and
        // the first-verse checkbox, true enables the chapter button.
        val booksEnabled = !prefs.inSingleChapter
        // Keyed on prefs as well as onEvent because the lambda copies prefs; without that key it
        // would keep copying the first value it captured and undo later edits.
        SettingsRadioRow(
            selected = booksEnabled,
            label = stringResource(Res.string.widget_in_books),
            onClick = remember(onEvent, prefs) {
                { onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(inSingleChapter = false))) }
            },
        )
        // The chip only starts a book set flow, from the selector or from individual books,
        // through an event; the chosen set comes back in state.
        BookSetSelectionChip(
            selection = prefs.bookSet,
            customBookSets = state.profilePrefs.bookSets.customBookSets,
            currentBookNumber = null,
            books = state.bookInfos,
            onOpenSelector = remember(onEvent) { { onEvent(WidgetSettingsUiEvent.OpenBookSetFlow(BookSetSelectionFlowStart.SELECTOR)) } },
            onOpenIndividualBooks = remember(onEvent) { { onEvent(WidgetSettingsUiEvent.OpenBookSetFlow(BookSetSelectionFlowStart.INDIVIDUAL)) } },
            modifier = Modifier.padding(start = UiDimensions.spaceXl),
            enabled = booksEnabled,
        )
        // Indented further than the chip so it sits under it. It is disabled in single-chapter
        // mode, and its stored value is kept.
        SettingsCheckboxRow(
            checked = prefs.firstVerseOfRandomChapter,
            label = stringResource(Res.string.widget_first_verse_of_chapter),
            onCheckedChange = remember(onEvent, prefs) {
                { checked -> onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(firstVerseOfRandomChapter = checked))) }
            },
            modifier = Modifier.padding(start = UiDimensions.spaceXl + UiDimensions.spaceLg),
            enabled = !prefs.inSingleChapter,
        )
        // The radio takes the free width, which leaves the chapter button at its natural size at
        // the end of the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SettingsRadioRow(
                selected = prefs.inSingleChapter,
                label = stringResource(Res.string.widget_in_chapter),
                onClick = remember(onEvent, prefs) {
                    { onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(inSingleChapter = true))) }
                },
                modifier = Modifier.weight(1f),
            )
            // Opens the chapter picker through an event; the button's text is state.chapterLabel.
            SecondaryActionButton(
                onClick = remember(onEvent) { { onEvent(WidgetSettingsUiEvent.OpenChapterPicker) } },
                enabled = prefs.inSingleChapter,
            ) {
                secondaryActionContent(state)
            }
        }
        // Not tied to either mode, so it stays enabled in both.
        SettingsCheckboxRow(
            checked = prefs.fromSentenceBeginning,
            label = stringResource(Res.string.widget_entire_sentence),
            onCheckedChange = remember(onEvent, prefs) {
                { checked -> onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(fromSentenceBeginning = checked))) }
            },
        )
    }
}

@Composable
private fun RowScope.secondaryActionContent(state: WidgetSettingsState) {
    // A blank label shows an ellipsis, so the button is never empty; long labels are cut to one
    // line.
    Text(
        text = state.chapterLabel.ifBlank { "…" },
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun ReadingPlanSettings(
    state: WidgetSettingsState,
    onEvent: (WidgetSettingsUiEvent) -> Unit
) {
    // The stored abbreviation, matched against the plans without regard to case.
    val selectedAbbreviation = state.instance.readingPlanAbbreviation
    // The options include the stored plan even when it is not installed; see readingPlanOptions.
    val plans = readingPlanOptions(state.readingPlans, selectedAbbreviation)
    val selectedPlan = plans.firstOrNull { it.abbreviation.equals(selectedAbbreviation, ignoreCase = true) }
    // The column width is measured from the plan abbreviations alone, separately from the module
    // pickers.
    val abbreviationColumnWidth = rememberModuleAbbreviationColumnWidth(plans.map { it.abbreviation })
    val colors = interfaceStyleColors()
    // The field shows the stored abbreviation, and the list draws each plan as abbreviation plus
    // description. Because a stored value is always added, the picker is disabled only when no
    // plans are installed and none is stored.
    InterfaceComboBox(
        selectedAbbreviation,
        plans,
        { plan -> plan.abbreviation },
        remember(onEvent) {
            { plan: ReadingPlanSummary ->
                onEvent(WidgetSettingsUiEvent.SetReadingPlanAbbreviation(plan.abbreviation))
            }
        },
        AnnotatedString(stringResource(Res.string.widget_reading_plan_abbr)),
        Modifier.fillMaxWidth(),
        selectedPlan,
        plans.isNotEmpty(),
        selectedContent = {
            SelectedReadingPlanRow(
                selectedAbbreviation = selectedAbbreviation,
                selectedPlan = selectedPlan,
                abbreviationColumnWidth = abbreviationColumnWidth,
                colors = colors
            )
        },
        optionContent = { plan, _ ->
            ReadingPlanRow(
                abbreviationColumnWidth = abbreviationColumnWidth,
                colors = colors,
                plan = plan
            )
        }
    )
}

// Keeps a selected plan that is not installed visible as an option, sorted by abbreviation.
private fun readingPlanOptions(
    installed: List<ReadingPlanSummary>,
    selectedAbbreviation: String
): List<ReadingPlanSummary> {
    // Trimmed, then matched without regard to case; an empty value adds nothing.
    val selected = selectedAbbreviation.trim()
    val plans = if (selected.isEmpty() || installed.any { it.abbreviation.equals(selected, ignoreCase = true) }) {
        installed
    } else {
        // The placeholder has no description and zero days and is not custom. It is appended, then
        // moved into place by the sort below.
        installed + ReadingPlanSummary(
            abbreviation = selected,
            description = "",
            durationDays = 0,
            isCustom = false
        )
    }
    // Case-insensitive sort by abbreviation: installed [b, C] with stored "A" become [b, C, A] and
    // then [A, b, C].
    return plans.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.abbreviation })
}

@Composable
private fun AnnotationSettings(
    state: WidgetSettingsState,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
) {
    // Known collection ids come from state; the stored id joins them when it is absent.
    val collectionIds = state.annotationCollectionIds
    // A blank stored collection id is shown and matched as "bookmarks".
    val selectedCollectionId = state.instance.annotationCollectionId.ifBlank { "bookmarks" }
    // The selected collection stays selectable even when it is not among the known ones
    val collectionOptions = if (collectionIds.any { it.equals(selectedCollectionId, ignoreCase = true) }) {
        collectionIds
    } else {
        // For example, known [Bookmarks, notes] with stored "bookmarks" stay as they are, since
        // the match ignores case; stored "x" gives [Bookmarks, notes, x].
        collectionIds + selectedCollectionId
    }
    // A blank or whitespace-only stored category id is handed to the dropdown as "all".
    val selectedCategoryIdForUi = state.instance.annotationCategoryId.trim().ifEmpty {
        "all"
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        horizontalAlignment = Alignment.Start,
    ) {
        // Case-insensitive lookup, so the option with its own spelling is passed as selected while
        // the field text keeps the stored spelling.
        val matchedCollectionId = collectionOptions.firstOrNull { it.equals(selectedCollectionId, ignoreCase = true) }
        val canUseDropdown = collectionOptions.isNotEmpty()

        // Options are shown as their own text, and each pick sends SetAnnotationCollectionId with
        // the chosen string.
        InterfaceComboBox(
            selectedCollectionId,
            collectionOptions,
            { it },
            { onEvent(WidgetSettingsUiEvent.SetAnnotationCollectionId(it)) },
            AnnotatedString(stringResource(Res.string.widget_collection_id)),
            Modifier.fillMaxWidth(),
            matchedCollectionId,
            canUseDropdown,
        )

        // Usage counts load on demand: the dropdown calls onNeedUsageCounts, which sends
        // RequestAnnotationCategoryUsageCounts, and the counts come back in state.
        AnnotationsCategoryDropdown(
            selectedCategoryId = selectedCategoryIdForUi,
            categories = state.annotationCategories,
            annotationCountByCategoryId = state.annotationCountByCategoryId,
            onCategorySelected = { categoryId -> onEvent(WidgetSettingsUiEvent.SetAnnotationCategoryId(categoryId)) },
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(Res.string.widget_category_id),
            includeAllOption = true,
            totalAnnotationCount = state.totalAnnotationCount,
            onNeedUsageCounts = { onEvent(WidgetSettingsUiEvent.RequestAnnotationCategoryUsageCounts) },
        )

        Text(
            text = stringResource(Res.string.widget_annotation_order_label),
            modifier = Modifier.padding(top = UiDimensions.spaceXl),
            style = MaterialTheme.typography.titleSmall,
        )
        // The three radios map one to one onto WidgetAnnotationOrder, and the one equal to the
        // stored order is selected.
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsRadioRow(
                selected = state.instance.annotationOrder == WidgetAnnotationOrder.RANDOM,
                label = stringResource(Res.string.widget_annotation_order_random),
                onClick = { onEvent(WidgetSettingsUiEvent.SetAnnotationOrder(WidgetAnnotationOrder.RANDOM)) },
            )
            SettingsRadioRow(
                selected = state.instance.annotationOrder == WidgetAnnotationOrder.BY_POSITION,
                label = stringResource(Res.string.widget_annotation_order_by_position),
                onClick = { onEvent(WidgetSettingsUiEvent.SetAnnotationOrder(WidgetAnnotationOrder.BY_POSITION)) },
            )
            SettingsRadioRow(
                selected = state.instance.annotationOrder == WidgetAnnotationOrder.BY_DESCRIPTION,
                label = stringResource(Res.string.widget_annotation_order_by_description),
                onClick = { onEvent(WidgetSettingsUiEvent.SetAnnotationOrder(WidgetAnnotationOrder.BY_DESCRIPTION)) },
            )
        }
    }
}

@Composable
private fun ResetAppearancePrimaryButton(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    showResetAppearanceConfirm: MutableState<Boolean>,
) {
    // Remembered on onEvent alone, because the flag object passed in is the one remembered by
    // WidgetSettingsScreen and does not change.
    PrimaryActionButton(
        onClick =
            remember(onEvent) {
                {
                    onResetAppearanceConfirmClick(onEvent, showResetAppearanceConfirm)
                }
            },
    ) { Text(stringResource(Res.string.reset)) }
}

@Composable
private fun ResetAppearanceSecondaryButton(showResetAppearanceConfirm: MutableState<Boolean>) {
    // Only hides the dialog; the appearance stays as it was.
    SecondaryActionButton(
        onClick =
            remember { { showResetAppearanceConfirm.value = false } },
    ) { Text(stringResource(Res.string.cancel)) }
}

@Composable
private fun widgetModeLabel(mode: WidgetMode): String {
    val resource =
        when (mode) {
            WidgetMode.RANDOM_VERSE -> Res.string.widget_mode_random_verse
            WidgetMode.ANNOTATIONS -> Res.string.widget_mode_annotations
            WidgetMode.READING_PLAN -> Res.string.widget_mode_reading_plan
        }
    return stringResource(resource)
}

private fun onModeSelected(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    mode: WidgetMode,
) {
    onEvent(WidgetSettingsUiEvent.SetMode(mode))
}

private fun onBibleModuleSelected(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    module: InstalledModule,
) {
    onEvent(WidgetSettingsUiEvent.SetBibleModule(module.abbreviation))
}

private fun onAbbreviateBookNamesChanged(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WidgetSettingsUiEvent.SetAbbreviateBookNames(checked))
}

private fun onBookNameModuleSelected(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    module: InstalledModule,
) {
    onEvent(
        WidgetSettingsUiEvent.SetBookNameModule(
            module.abbreviation.ifBlank { null },
        ),
    )
}

@Composable
private fun RowScope.updatesPerDayLabel(colors: InterfaceStyleColors) {
    Text(
        text = stringResource(Res.string.widget_updates_per_day),
        color = colors.foreground,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.weight(1f),
    )
}

@Composable
private fun profileLabel(profile: ProfileCatalogEntry): String = profileOptionLabel(profile)

private fun onProfileSelected(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    profile: ProfileCatalogEntry,
) {
    onEvent(WidgetSettingsUiEvent.SetProfileOnTap(profile.path))
}

@Composable
private fun moduleAbbreviationLabel(module: InstalledModule): String = module.abbreviation

@Composable
private fun selectedModuleRow(
    selectedAbbreviation: String,
    selectedModule: InstalledModule?,
    abbreviationColumnWidth: Dp,
    colors: InterfaceStyleColors,
) {
    ModuleAbbreviationDescriptionRow(
        abbreviation = selectedAbbreviation.ifBlank { "—" },
        description = selectedModule?.description.orEmpty(),
        abbreviationColumnWidth = abbreviationColumnWidth,
        abbreviationWeight = FontWeight.Bold,
        abbreviationColor = colors.foreground,
        descriptionColor = colors.ancillaryText,
    )
}

@Composable
private fun moduleRow(
    module: InstalledModule,
    highlighted: Boolean,
    abbreviationColumnWidth: Dp,
    colors: InterfaceStyleColors,
) {
    ModuleAbbreviationDescriptionRow(
        abbreviation = module.abbreviation,
        description = module.description,
        abbreviationColumnWidth = abbreviationColumnWidth,
        abbreviationWeight = FontWeight.SemiBold,
        abbreviationColor = colors.foreground,
        descriptionColor = colors.ancillaryText,
    )
}

private fun moduleSearchKeys(module: InstalledModule): List<String> = listOf(module.abbreviation, module.description)

/**
 * These three set the three-state darkBackground, true for dark, false for light and null for
 * custom; the radio rows on the appearance page pass them to updateAppearance.
 */
private fun withDarkBackground(it: WidgetAppearance) = it.copy(darkBackground = true)

private fun withLightBackground(it: WidgetAppearance) = it.copy(darkBackground = false)

private fun withCustomBackground(it: WidgetAppearance) = it.copy(darkBackground = null)

/**
 * Returns the transform instead of applying it, so that separateNightColorsChanged can hand it to
 * updateAppearance.
 */
private fun withSeparateNightColors(checked: Boolean): (WidgetAppearance) -> WidgetAppearance =
    {
        it.copy(separateNightColors = checked)
    }

/**
 * Called by the checkbox that appears only for the custom background; every other field is carried
 * over by copy.
 */
private fun separateNightColorsChanged(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    appearance: WidgetAppearance,
    checked: Boolean,
) {
    updateAppearance(onEvent, appearance, withSeparateNightColors(checked))
}

private fun withInvisibleSettingsButton(checked: Boolean): (WidgetAppearance) -> WidgetAppearance =
    {
        it.copy(invisibleSettingsButton = checked)
    }

/**
 * Toggles the hidden settings button flag; copy carries every other appearance field over.
 */
private fun invisibleSettingsButtonChanged(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    appearance: WidgetAppearance,
    checked: Boolean,
) {
    updateAppearance(onEvent, appearance, withInvisibleSettingsButton(checked))
}

/**
 * Used directly as the transform by the next and previous checkbox.
 */
private fun withInvisibleNextAndPreviousButton(checked: Boolean): (WidgetAppearance) -> WidgetAppearance =
    {
        it.copy(invisibleNextAndPreviousButton = checked)
    }

/**
 * Replaces one text part as a whole with the value its editor sent; the position and comment
 * variants below differ only in the field they set.
 */
private fun verseAppearanceChanged(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, next: WidgetTextAppearance) {
    updateAppearance(onEvent, appearance) { it.copy(verse = next) }
}

private fun positionAppearanceChanged(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, next: WidgetTextAppearance) {
    updateAppearance(onEvent, appearance) { it.copy(position = next) }
}

private fun commentAppearanceChanged(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, next: WidgetTextAppearance) {
    updateAppearance(onEvent, appearance) { it.copy(comment = next) }
}

/**
 * Called by the checkbox that places ancillary info below.
 */
private fun ancillaryInfoBelowChanged(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, checked: Boolean) {
    updateAppearance(onEvent, appearance) { it.copy(ancillaryInfoBelow = checked) }
}

/** Lowers the ancillary info indent by one dp, not below 0. */
private fun decreaseAncillaryInfoIndent(appearance: WidgetAppearance): WidgetAppearance =
    appearance.copy(ancillaryInfoIndentDp = (appearance.ancillaryInfoIndentDp - 1).coerceAtLeast(0))

/** Raises the ancillary info indent by one dp, not above 48. */
private fun increaseAncillaryInfoIndent(appearance: WidgetAppearance): WidgetAppearance =
    appearance.copy(ancillaryInfoIndentDp = (appearance.ancillaryInfoIndentDp + 1).coerceAtMost(48))

/**
 * The RowScope receiver is what allows weight here; weight 1 pushes the stepper's value and
 * buttons to the end of the row.
 */
@Composable
private fun RowScope.AncillaryIndentLabel(colors: InterfaceStyleColors) {
    Text(
        text = stringResource(Res.string.widget_ancillary_indent),
        modifier = Modifier.weight(1f),
        color = colors.foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// The first field is reset to null together with the color.
private fun backgroundColor(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, color: DayNightColor) {
    // Called by the background colour row, which appears only for the custom background.
    updateAppearance(onEvent, appearance) { it.copy(null, backgroundColor = color) }
}

/** Lowers the background opacity by one percent, not below 0; the first field is reset to null. */
private fun decreaseBackgroundOpacity(appearance: WidgetAppearance): WidgetAppearance =
    appearance.copy(null, backgroundOpacityPercentage = (appearance.backgroundOpacityPercentage - 1).coerceAtLeast(0))

/** Raises the background opacity by one percent, not above 100; the first field is reset to null. */
private fun increaseBackgroundOpacity(appearance: WidgetAppearance): WidgetAppearance =
    appearance.copy(null, backgroundOpacityPercentage = (appearance.backgroundOpacityPercentage + 1).coerceAtMost(100))

/**
 * Like AncillaryIndentLabel, weight 1 pushes the opacity stepper's value and buttons to the end of
 * the row.
 */
@Composable
private fun RowScope.BackgroundOpacityLabel(colors: InterfaceStyleColors) {
    Text(
        text = stringResource(Res.string.widget_background_opacity),
        modifier = Modifier.weight(1f),
        color = colors.foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Sets only the sample backdrop colour that AppearanceAndPreviewPage uses for the preview.
 */
private fun accentColor(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, color: DayNightColor) {
    updateAppearance(onEvent, appearance) { it.copy(sampleHomeScreenBackgroundColor = color) }
}

/**
 * The chapter label, or a dash when it is blank.
 */
@Composable
private fun RandomVerseSecondaryLabel(
    state: WidgetSettingsState,
) {
    Text(
        text = state.chapterLabel.ifBlank { "\u2014" },
    )
}


@Composable
private fun ReadingPlanSummary.readingPlanAbbreviation(): String = abbreviation

private fun selectPlan(onEvent: (WidgetSettingsUiEvent) -> Unit, plan: ReadingPlanSummary) {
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
    // Descriptions use the ancillary text colour here, unlike the module pickers, which draw them
    // in the foreground colour. A placeholder plan from readingPlanOptions has an empty
    // description, so only its abbreviation draws.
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
    // SemiBold for every option, selected or not, while the module picker makes its selected
    // option bold.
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
    val stored = if (categoryId == "all") "" else categoryId
    onEvent(WidgetSettingsUiEvent.SetAnnotationCategoryId(stored))
}

// Sends the whole appearance with one change applied.
private fun updateAppearance(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    appearance: WidgetAppearance,
    transform: (WidgetAppearance) -> WidgetAppearance,
) {
    // transform runs on the appearance captured when the control was composed, and the state
    // holder receives the complete new WidgetAppearance in one SetAppearance event.
    onEvent(WidgetSettingsUiEvent.SetAppearance(transform(appearance)))
}

// Header of the settings dialog: the appearance page has back, reset, close and save; the main
// page has close and save.
@Composable
private fun WidgetSettingsScaffoldContent(
    onAppearancePage: Boolean,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    showResetAppearanceConfirm: MutableState<Boolean>,
) {
    // On the appearance page, back only returns to the main page, while close and save send the
    // same Cancel and Confirm as the main page header.
    if (onAppearancePage) {
        TaskDialogBackHeader(
            title = stringResource(Res.string.widget_appearance_title),
            onBack = { onEvent(WidgetSettingsUiEvent.NavigateBack) },
        ) {
            // Only raises the shared flag; the reset itself waits for the dialog's confirm button.
            SquareIconButton(
                onClick = { showResetAppearanceConfirm.value = true },
                imageVector = FenvoVanIcons.resetSettings,
                contentDescription = stringResource(Res.string.widget_reset_appearance),
            )
            TaskDialogCloseIconButton(onClick = { onEvent(WidgetSettingsUiEvent.Cancel) })
            TaskDialogConfirmIconButton(
                onClick = { onEvent(WidgetSettingsUiEvent.Confirm) },
                contentDescription = stringResource(Res.string.dialog_ok_cd),
                tooltip = stringResource(Res.string.dialog_action_save),
            )
        }
    } else {
        TaskDialogConfirmCancelHeader(
            title = stringResource(Res.string.widget_settings_title),
            onConfirm = { onEvent(WidgetSettingsUiEvent.Confirm) },
            onCancel = { onEvent(WidgetSettingsUiEvent.Cancel) },
        )
    }
}

// Body of the settings dialog: the appearance page fills the dialog, the main page scrolls.
@Composable
private fun WidgetSettingsBody(
    onAppearancePage: Boolean,
    state: WidgetSettingsState,
    useNightColors: Boolean,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    scope: ColumnScope,
) {
    // The appearance page scrolls inside itself, so it must not sit in a scrolling parent: its own
    // verticalScroll would be measured with infinite height, which Compose rejects, and its weight
    // split with the preview would fail.
    if (onAppearancePage) {
        AppearanceAndPreviewPage(
            state = state,
            useNightColors = useNightColors,
            onEvent = onEvent,
            modifier = Modifier.fillMaxSize(),
        )
    } else {
        // MainSettingsPage emits its parts straight into this column, so its early return during
        // loading simply leaves the later items out.
        Column(
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
        ) { MainSettingsPage(state = state, onEvent = onEvent) }
    }
}

@Composable
private fun ResetAppearanceConfirmText() {
    // The confirmation text is the only content of the reset dialog; its buttons come from the two
    // reset button composables.
    Text(text = stringResource(Res.string.widget_reset_appearance_confirm))
}

// The confirmation closes first, then the appearance goes back to the defaults; Save or Cancel
// still decides the outcome.
private fun onResetAppearanceConfirmClick(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    showResetAppearanceConfirm: MutableState<Boolean>,
) {
    showResetAppearanceConfirm.value = false
    // WidgetAppearance() uses its constructor defaults, and the result replaces the whole
    // appearance, including the text parts and colours, in one SetAppearance.
    onEvent(WidgetSettingsUiEvent.SetAppearance(WidgetAppearance()))
}
