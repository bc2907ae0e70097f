/*
 * Builds the editing pages of an appearance style as Compose UI: an interface page, a Bible page
 * and a study page, each made of collapsible groups, day/night colour rows, text-style editors,
 * switches and numeric rows. Data flows down as the current draft style, split into sections. Each
 * control's handler builds a replacement value, mostly with data-class copy, and folds it back
 * section by section (colours into InterfaceAppearance, that into AppearanceStyle). It then
 * reports the result upward through onApplyChange, together with a localized label naming the
 * setting that changed. The only state changed in place is the caller-owned expandedGroups map,
 * which records open group keys for every page. Because each handler captures the values of the
 * composition that created it, the caller has to pass the updated style back as draftStyle before
 * the next edit can build on it.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import kotlin.math.roundToInt
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.InterfaceAppearance
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_acts
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_colors_enabled
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_epistles_by_paul
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_general_epistles
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_gospels
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_historical_books
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_major_prophets
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_minor_prophets
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_non_canonical
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_pentateuch
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_poetic_books
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_revelation
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_interface_group_bible_book_group_colors
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_interface_group_general
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_interface_group_workspace_window
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_interface_accent_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_interface_font_family
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_interface_font_size
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_interface_link_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_interface_text_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_panel_elevation
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_a_header_background_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_a_header_text_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_a_panel_background_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_b_header_background_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_b_header_text_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_b_panel_background_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_header_button_width
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_header_height
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_margins
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_margins_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_workspace_background_color
import ua.fenvovan.mp.domain.style.InterfaceColors
import ua.fenvovan.mp.domain.style.SelectionColorContrast
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_ancillary_text
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_balloon_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_destructive_action_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_destructive_action_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_hyperlink
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_panel_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_primary_action_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_primary_action_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_secondary_action_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_selection_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_selection_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_separator
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_panel_balloon_background_note
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_secondary_action_foreground_note
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_selection_background_contrast_warning
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_selection_foreground_contrast_warning
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StudyAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_bible_group_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_dt_verse_baseline
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_open_window_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_open_window_file
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_study_window_text_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_override_workspace_window_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_override_workspace_window_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_spacing_line
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_study_group_content
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_study_group_text_colors
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_study_typography
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_toggle_italic
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_toggle_superscript
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import kotlin.ranges.coerceIn
import ua.fenvovan.mp.common.ui.style.ReadableBookGroupColors
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_colors_fallback_note
import ua.fenvovan.mp.common.text.toFixedDecimals
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_annotation_marker_width
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_highlighting_opacity
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_highlighting_opacity_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_reading_plan_item_bar_width
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_verse_number
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_verse_text
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_emphasis
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_emphasized_words_of_jesus
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_inserted_word
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_inserted_words_of_jesus
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_note
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_words_of_jesus
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_cross_reference
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_footnote_and_commentary_link
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_remark_marker
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_strong_number
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_explanation
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_lexeme
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_morphology
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_pronunciation
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_short_definition
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_strong_number
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_transliteration
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_annotation_category
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_annotation_comment
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_annotation_comment_link
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_book_title
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_chapter_title
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_subheading
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_activated_hyperlink
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_annotation_or_highlight
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_reading_plan_item_bar
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_selected_text
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_number_of_colors
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_underline_thickness
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_underline
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_underline_thickness
import ua.fenvovan.mp.domain.style.FenvoVanOriginalHighlightPalette
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_study_text_color
import ua.fenvovan.mp.shared.generated.resources.appearance_books_group_colors_enabled_label
import ua.fenvovan.mp.shared.generated.resources.appearance_interface_panel_elevation_label
import ua.fenvovan.mp.shared.generated.resources.appearance_interface_window_control_button_width_label
import ua.fenvovan.mp.shared.generated.resources.appearance_interface_window_controls_height_label
import ua.fenvovan.mp.shared.generated.resources.appearance_interface_window_margin_description
import ua.fenvovan.mp.shared.generated.resources.appearance_interface_window_margin_label
import ua.fenvovan.mp.shared.generated.resources.common_disabled
import ua.fenvovan.mp.shared.generated.resources.common_enabled

/**
 * Vertical gap between consecutive children that a page emits directly into the scrolling column,
 * which for the group-based pages means between one collapsible group and the next.
 */
private val EditGroupSpacing = 16.dp

private const val LineSpacingRatioStep = 0.05f

private const val LineSpacingRatioDecimals = 2

/**
 * Rounding scale for line spacing ratios: multiplying by 100 keeps two decimals, the same
 * precision that lineSpacingText and studyLineSpacingText display, so the stored ratio and the
 * shown text agree.
 */
private const val LineSpacingRatioRoundingScale = 100f

/**
 * Rounds to the nearest hundredth by scaling up, rounding to an Int and scaling back down. For
 * example, 1.0500001f becomes 105.00001, rounds to 105 and returns 1.05. Both the Bible and the
 * study line spacing handlers apply it before storing, so tiny float residue from stepping never
 * reaches the saved style.
 */
private fun Float.roundedLineSpacingRatio(): Float =
    (this * LineSpacingRatioRoundingScale).roundToInt() / LineSpacingRatioRoundingScale

/**
 * Entry point for one edit page. scrollState and expandedGroups come from the caller, so every
 * page reads and writes the same objects. Each page receives only its own section of draftStyle,
 * and the lambdas below wrap that section's updates back into a whole AppearanceStyle before
 * calling onApplyChange.
 */
@Composable
fun AppearanceStyleEditPageContent(
    editPage: AppearanceStyleEditPage,
    draftStyle: AppearanceStyle,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: MutableMap<String, Boolean>,
    scrollState: ScrollState,
    availableFonts: List<String>,
    onApplyChange: (label: String, appearance: AppearanceStyle) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column itself scrolls, so pages emit plain rows and groups without their own scroll
    // containers. spacedBy puts EditGroupSpacing between each pair of direct children.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(EditGroupSpacing),
    ) {
        // The branch only chooses which section editor to show. Every branch shares the same
        // expandedGroups map, so a group key used on one page has to differ from the keys on other
        // pages, or opening a group on one page would open the other as well.
        when (editPage) {
            // The interface page gets both interfaceAppearance and books because its book group
            // colour group edits books. Those edits travel through a separate callback that
            // replaces draftStyle.books, while the other callback replaces
            // draftStyle.interfaceAppearance.
            AppearanceStyleEditPage.INTERFACE -> {
                InterfaceEditPage(
                    interfaceAppearance = draftStyle.interfaceAppearance,
                    books = draftStyle.books,
                    previewAppearanceMode = previewAppearanceMode,
                    expandedGroups = expandedGroups,
                    onInterfaceChange = { label, updated ->
                        onInterfaceAppearanceChange(onApplyChange, draftStyle, label, updated)
                    },
                    onBooksChange = { label, updated ->
                        onBooksAppearanceChange(onApplyChange, draftStyle, label, updated)
                    },
                )
            }
            // The Bible page receives availableFonts for its text-style editors. Its updates
            // replace draftStyle.bible and keep every other section from this composition's
            // draftStyle.
            AppearanceStyleEditPage.BIBLE -> {
                BibleEditPage(
                    bible = draftStyle.bible,
                    previewAppearanceMode = previewAppearanceMode,
                    expandedGroups = expandedGroups,
                    availableFonts = availableFonts,
                    onBibleChange = { label, updated ->
                        onBibleAppearanceChange(onApplyChange, draftStyle, label, updated)
                    },
                )
            }
            // The study page works the same way, with its own section, and its updates replace
            // draftStyle.study.
            AppearanceStyleEditPage.STUDY -> {
                StudyEditPage(
                    study = draftStyle.study,
                    previewAppearanceMode = previewAppearanceMode,
                    expandedGroups = expandedGroups,
                    availableFonts = availableFonts,
                    onStudyChange = { label, updated ->
                        onStudyAppearanceChange(onApplyChange, draftStyle, label, updated)
                    },
                )
            }
        }
    }
}

// Each helper folds one edited section back into the whole draft style and reports it with the
// change label.
private fun onInterfaceAppearanceChange(
    onApplyChange: (String, AppearanceStyle) -> Unit,
    draftStyle: AppearanceStyle,
    label: String,
    updated: InterfaceAppearance,
) = onApplyChange(label, draftStyle.copy(interfaceAppearance = updated))

private fun onBooksAppearanceChange(
    onApplyChange: (String, AppearanceStyle) -> Unit,
    draftStyle: AppearanceStyle,
    label: String,
    updated: BooksAppearance,
) = onApplyChange(label, draftStyle.copy(books = updated))

private fun onBibleAppearanceChange(
    onApplyChange: (String, AppearanceStyle) -> Unit,
    draftStyle: AppearanceStyle,
    label: String,
    updated: BibleAppearance,
) = onApplyChange(label, draftStyle.copy(bible = updated))

private fun onStudyAppearanceChange(
    onApplyChange: (String, AppearanceStyle) -> Unit,
    draftStyle: AppearanceStyle,
    label: String,
    updated: StudyAppearance,
) = onApplyChange(label, draftStyle.copy(study = updated))

/**
 * Maps a fixed field key to the preview region that a colour row points at. The keys are string
 * literals at the call sites in InterfaceColorsEditor, one for each branch here. A key with no
 * branch throws IllegalStateException from error() while composing, so a new interface colour
 * needs both a branch here and a matching literal there.
 */
private fun interfaceColorPreviewTarget(field: String): AppearanceStylePreviewTarget =
    when (field) {
        "background" -> AppearanceStylePreviewTarget.InterfaceBackground
        "panelBackground" -> AppearanceStylePreviewTarget.InterfacePanelBackground
        "foreground" -> AppearanceStylePreviewTarget.InterfaceForeground
        "ancillaryText" -> AppearanceStylePreviewTarget.InterfaceAncillaryText
        "hyperlink" -> AppearanceStylePreviewTarget.InterfaceHyperlink
        "separator" -> AppearanceStylePreviewTarget.InterfaceSeparator
        "balloonBackground" -> AppearanceStylePreviewTarget.InterfaceBalloonBackground
        "selectionForeground" -> AppearanceStylePreviewTarget.InterfaceSelectionForeground
        "selectionBackground" -> AppearanceStylePreviewTarget.InterfaceSelectionBackground
        "primaryActionForeground" -> AppearanceStylePreviewTarget.InterfacePrimaryActionForeground
        "primaryActionBackground" -> AppearanceStylePreviewTarget.InterfacePrimaryActionBackground
        "secondaryActionForeground" -> AppearanceStylePreviewTarget.InterfaceSecondaryActionForeground
        "destructiveActionForeground" -> AppearanceStylePreviewTarget.InterfaceDestructiveActionForeground
        "destructiveActionBackground" -> AppearanceStylePreviewTarget.InterfaceDestructiveActionBackground
        else -> error("Unknown interface color field: $field")
    }

// Remembers which collapsible groups are expanded; the given groups start expanded.
@Composable
fun rememberAppearanceStyleExpandedGroups(
    initialExpandedGroups: Set<String> = emptySet(),
): MutableMap<String, Boolean> {
    // remember has no keys, so the map is built once for this call site and kept while it stays in
    // the composition. Later values of initialExpandedGroups are not read again.
    return remember {
        // A snapshot state map, so a group toggle that writes to it recomposes whatever reads that
        // key. Only keys in the set are seeded, each with true; every other key stays absent and
        // reads as collapsed. For example, setOf("interface_general") opens just the general group
        // of the interface page.
        mutableStateMapOf<String, Boolean>().apply {
            initialExpandedGroups.forEach { key -> put(key, true) }
        }
    }
}


/**
 * Gives the localized title of a book group. It serves as the row caption and also as the change
 * label reported when that group's colour is edited. The when is an expression over the enum, so a
 * new BibleBookGroup entry will not compile until it has a string here.
 */
@Composable
private fun bibleBookGroupLabel(group: BibleBookGroup): String {
    return when (group) {
        BibleBookGroup.PENTATEUCH -> stringResource(Res.string.appearance_style_edit_book_group_pentateuch)
        BibleBookGroup.HISTORICAL_BOOKS -> stringResource(Res.string.appearance_style_edit_book_group_historical_books)
        BibleBookGroup.POETIC_BOOKS -> stringResource(Res.string.appearance_style_edit_book_group_poetic_books)
        BibleBookGroup.MAJOR_PROPHETS -> stringResource(Res.string.appearance_style_edit_book_group_major_prophets)
        BibleBookGroup.MINOR_PROPHETS -> stringResource(Res.string.appearance_style_edit_book_group_minor_prophets)
        BibleBookGroup.GOSPELS -> stringResource(Res.string.appearance_style_edit_book_group_gospels)
        BibleBookGroup.ACTS -> stringResource(Res.string.appearance_style_edit_book_group_acts)
        BibleBookGroup.EPISTLES_BY_PAUL -> stringResource(Res.string.appearance_style_edit_book_group_epistles_by_paul)
        BibleBookGroup.GENERAL_EPISTLES -> stringResource(Res.string.appearance_style_edit_book_group_general_epistles)
        BibleBookGroup.REVELATION -> stringResource(Res.string.appearance_style_edit_book_group_revelation)
        BibleBookGroup.NON_CANONICAL -> stringResource(Res.string.appearance_style_edit_book_group_non_canonical)
    }
}

/**
 * Emits one day/night row per interface colour, in display order, directly into the enclosing
 * group. Each row's handler copies colors with a single property replaced and reports it. The
 * first value its lambda receives is set by InterfaceColorField to the row's localized caption, so
 * the parameter named field carries that caption, not the key given to
 * interfaceColorPreviewTarget.
 */
@Composable
private fun InterfaceColorsEditor(
    colors: InterfaceColors,
    previewAppearanceMode: AppearanceMode,
    onColorsChange: (String, InterfaceColors) -> Unit,
) {
    // Every row here follows the same pattern: caption, current colour, preview mode, preview
    // target from the key map, and a copy that changes exactly one InterfaceColors property. The
    // property read for display and the property written in the copy must be the same, or the row
    // would show one colour and edit another.
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_background), colors.backgroundColor, previewAppearanceMode, interfaceColorPreviewTarget("background")) { field, color -> onColorsChange(field, colors.copy(backgroundColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_panel_background), colors.panelBackgroundColor, previewAppearanceMode, interfaceColorPreviewTarget("panelBackground")) { field, color -> onColorsChange(field, colors.copy(panelBackgroundColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_balloon_background), colors.balloonBackgroundColor, previewAppearanceMode, interfaceColorPreviewTarget("balloonBackground")) { field, color -> onColorsChange(field, colors.copy(balloonBackgroundColor = color)) }
    // The note is a separate line of text placed after the three background rows and before the
    // foreground row, so it reads as a remark on those three rows.
    AppearanceStyleAncillaryNote(stringResource(Res.string.appearance_style_edit_panel_balloon_background_note))
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_foreground), colors.foregroundColor, previewAppearanceMode, interfaceColorPreviewTarget("foreground")) { field, color -> onColorsChange(field, colors.copy(foregroundColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_ancillary_text), colors.ancillaryTextColor, previewAppearanceMode, interfaceColorPreviewTarget("ancillaryText")) { field, color -> onColorsChange(field, colors.copy(ancillaryTextColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_separator), colors.separatorColor, previewAppearanceMode, interfaceColorPreviewTarget("separator")) { field, color -> onColorsChange(field, colors.copy(separatorColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_hyperlink), colors.hyperlinkColor, previewAppearanceMode, interfaceColorPreviewTarget("hyperlink")) { field, color -> onColorsChange(field, colors.copy(hyperlinkColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_primary_action_background), colors.primaryActionBackgroundColor, previewAppearanceMode, interfaceColorPreviewTarget("primaryActionBackground")) { field, color -> onColorsChange(field, colors.copy(primaryActionBackgroundColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_primary_action_foreground), colors.primaryActionForegroundColor, previewAppearanceMode, interfaceColorPreviewTarget("primaryActionForeground")) { field, color -> onColorsChange(field, colors.copy(primaryActionForegroundColor = color)) }
    // This row passes a note, so it calls the full overload. The handler then becomes a positional
    // argument inside the parentheses, followed by the note, instead of a trailing lambda.
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_secondary_action_foreground), colors.secondaryActionForegroundColor, previewAppearanceMode, interfaceColorPreviewTarget("secondaryActionForeground"), { field, color -> onColorsChange(field, colors.copy(secondaryActionForegroundColor = color)) }, stringResource(Res.string.appearance_style_edit_secondary_action_foreground_note))
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_destructive_action_background), colors.destructiveActionBackgroundColor, previewAppearanceMode, interfaceColorPreviewTarget("destructiveActionBackground")) { field, color -> onColorsChange(field, colors.copy(destructiveActionBackgroundColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_destructive_action_foreground), colors.destructiveActionForegroundColor, previewAppearanceMode, interfaceColorPreviewTarget("destructiveActionForeground")) { field, color -> onColorsChange(field, colors.copy(destructiveActionForegroundColor = color)) }
    // Contrast checks are recomputed only when the colors change.
    val selectionForegroundDistinct = remember(colors) { SelectionColorContrast.hasDistinctSelectionForeground(colors) }
    // Both contrast checks take the whole colors value, so editing any colour, not just the
    // selection pair, can change their result.
    val selectionBackgroundVisible = remember(colors) { SelectionColorContrast.hasVisibleSelectionBackground(colors) }
    // The two selection rows come last because they carry warnings computed from the full colour
    // set. contrastWarning is null when the check passes, which leaves the row without a warning
    // line; the warning text is resolved only in the failing branch.
    InterfaceColorField(
        stringResource(Res.string.appearance_style_edit_color_selection_foreground),
        colors.selectionForegroundColor,
        previewAppearanceMode,
        interfaceColorPreviewTarget("selectionForeground"),
        { field, color -> onColorsChange(field, colors.copy(selectionForegroundColor = color)) },
        contrastWarning =
            if (selectionForegroundDistinct) null
            else stringResource(Res.string.appearance_style_edit_selection_foreground_contrast_warning),
    )
    // Same pattern for the selection background: it shows the background warning text only when
    // hasVisibleSelectionBackground reports false for the current colours.
    InterfaceColorField(
        stringResource(Res.string.appearance_style_edit_color_selection_background),
        colors.selectionBackgroundColor,
        previewAppearanceMode,
        interfaceColorPreviewTarget("selectionBackground"),
        { field, color -> onColorsChange(field, colors.copy(selectionBackgroundColor = color)) },
        contrastWarning =
            if (selectionBackgroundVisible) null
            else stringResource(Res.string.appearance_style_edit_selection_background_contrast_warning),
    )
}

/**
 * Thin wrapper that forwards every argument by name to AppearanceStyleTextStyleEditor. Its
 * defaults, typography controls blinking on and the underline control off, apply to each caller
 * that leaves them out. previewTarget is nullable so that rows with no preview region can pass
 * null.
 */
@Composable
private fun TextStyleColorEditor(
    label: String,
    textStyle: StyleTextStyle,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    previewTarget: AppearanceStylePreviewTarget?,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    blinkTypographyControls: Boolean = true,
    showUnderlineControl: Boolean = false,
) {
    AppearanceStyleTextStyleEditor(
        label = label,
        textStyle = textStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        onTextStyleChange = onTextStyleChange,
        blinkTypographyControls = blinkTypographyControls,
        previewTarget = previewTarget,
        showUnderlineControl = showUnderlineControl,
    )
}

/**
 * Study page: the content typography and line spacing, the window background and the text colours
 * with the five highlight colours, each in its own collapsible group.
 */
@Composable
private fun StudyEditPage(
    study: StudyAppearance,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: MutableMap<String, Boolean>,
    availableFonts: List<String>,
    onStudyChange: (String, StudyAppearance) -> Unit,
) {
    // Labels are resolved once, at the top, and passed into the sections. There each one serves
    // both as the row caption and as the change label sent with onStudyChange.
    val overrideBackgroundLabel = stringResource(Res.string.appearance_style_edit_override_workspace_window_background)
    val backgroundLabel = stringResource(Res.string.appearance_style_edit_color_background)
    val overrideForegroundLabel = stringResource(Res.string.appearance_style_edit_override_workspace_window_foreground)
    val textColorLabel = stringResource(Res.string.appearance_style_edit_color_study_window_text_color)
    val typographyLabel = stringResource(Res.string.appearance_style_edit_study_typography)
    val lineSpacingLabel = stringResource(Res.string.appearance_style_edit_spacing_line)

    // Toggling reads a missing entry as false, so the first tap stores true and the next one
    // stores false; the entry stays in the map afterwards.
    val contentGroupKey = "study_typography"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_study_group_content),
        expanded = expandedGroups[contentGroupKey] == true,
        onToggle = { expandedGroups[contentGroupKey] = !(expandedGroups[contentGroupKey] == true) },
    ) {
        StudyEditPageContentSection(typographyLabel, study, previewAppearanceMode, availableFonts, onStudyChange, lineSpacingLabel)
    }

    // The background group borrows the Bible page's background group title string but keeps its
    // own key, study_background, for its expanded state.
    val bgGroupKey = "study_background"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_background),
        expanded = expandedGroups[bgGroupKey] == true,
        onToggle = { expandedGroups[bgGroupKey] = !(expandedGroups[bgGroupKey] == true) },
    ) {
        StudyEditPageBackgroundSection(study, overrideBackgroundLabel, backgroundLabel, previewAppearanceMode, onStudyChange)
    }

    // This group holds the foreground override switch, the text colour row and the five highlight
    // rows. The highlight rows stay visible when the override is off.
    val textColorGroupKey = "study_text_colors"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_study_group_text_colors),
        expanded = expandedGroups[textColorGroupKey] == true,
        onToggle = { expandedGroups[textColorGroupKey] = !(expandedGroups[textColorGroupKey] == true) },
    ) {
        StudyEditPageForegroundSection(study, overrideForegroundLabel, textColorLabel, previewAppearanceMode, onStudyChange)
    }
}

/**
 * Maps a 0-based row index to one of five separate highlight properties, since they are not stored
 * as a list. Indexes outside 0..4 return the receiver unchanged, so such an edit would report the
 * current study again. The foreground section's repeat(5) produces only indexes 0 through 4.
 */
private fun StudyAppearance.withHighlightColor(index: Int, color: DayNightColor): StudyAppearance =
    when (index) {
        0 -> copy(textHighlightColor1 = color)
        1 -> copy(textHighlightColor2 = color)
        2 -> copy(textHighlightColor3 = color)
        3 -> copy(textHighlightColor4 = color)
        4 -> copy(textHighlightColor5 = color)
        else -> this
    }

// Trims the list, or pads it by repeating its last colour, to the target count clamped to 1..maxCount.
private fun List<DayNightColor>.withCount(targetCount: Int, maxCount: Int): List<DayNightColor> {
    // Example with three colours, a target of 5 and a maximum of 99: count is 5, so two copies of
    // the third colour are appended. A target of 0 is raised to 1 and keeps only the first colour,
    // and a target of 150 is lowered to 99.
    val count = targetCount.coerceIn(1, maxCount)
    return when {
        // The first branch covers both trimming and the unchanged case; the else branch pads. On
        // an empty list, lastOrNull is null, so padding uses the fixed DayNightColor pair instead.
        // An empty list with a target of 2 therefore gets two copies of that pair.
        count <= size -> take(count)
        else -> this + List(count - size) { lastOrNull() ?: DayNightColor("#000000", "#ffffff") }
    }
}

/**
 * Two collapsible groups. The general group holds the interface colours and four window
 * measurements, reported through onInterfaceChange. The book group colour group is reported
 * through onBooksChange. Each numeric row reports its own label and a copy of interfaceAppearance
 * with one dp value replaced.
 */
@Composable
private fun InterfaceEditPage(
    interfaceAppearance: InterfaceAppearance,
    books: BooksAppearance,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: MutableMap<String, Boolean>,
    onInterfaceChange: (String, InterfaceAppearance) -> Unit,
    onBooksChange: (String, BooksAppearance) -> Unit,
) {
    // Labels are resolved up front because each is used twice: as the row caption and, inside the
    // row's handler, as the change label.
    val windowMarginLabel = stringResource(Res.string.appearance_interface_window_margin_label)
    val windowMarginDescription = stringResource(Res.string.appearance_interface_window_margin_description)
    val panelElevationLabel = stringResource(Res.string.appearance_interface_panel_elevation_label)
    val windowControlsHeightLabel = stringResource(Res.string.appearance_interface_window_controls_height_label)
    val windowControlButtonWidthLabel = stringResource(Res.string.appearance_interface_window_control_button_width_label)
    val bookGroupColorsEnabledLabel = stringResource(Res.string.appearance_books_group_colors_enabled_label)
    // Group keys are plain strings shared with the expandedGroups map; a missing key reads as
    // collapsed.
    val generalGroup = "interface_general"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_interface_group_general),
        expanded = expandedGroups[generalGroup] == true,
        onToggle = { expandedGroups[generalGroup] = !(expandedGroups[generalGroup] == true) },
    ) {
        // Colour edits arrive as a whole new InterfaceColors plus the row label. This wrapper
        // folds them into interfaceAppearance and keeps the dp values of this composition.
        InterfaceColorsEditor(
            colors = interfaceAppearance.colors,
            previewAppearanceMode = previewAppearanceMode,
            onColorsChange = { label, colors ->
                onInterfaceChange(label, interfaceAppearance.copy(colors = colors))
            }
        )
        // Window margin: whole-dp steps from 0 to 48. Values are shown by truncating to an Int, so
        // 12.0 shows as 12. The handler stores the float exactly as the row passes it, with no
        // rounding or clamping in this file.
        AppearanceStyleFloatValueRow(
            label = windowMarginLabel,
            value = interfaceAppearance.windowMarginDp,
            onValueChange = { value ->
                onInterfaceChange(windowMarginLabel, interfaceAppearance.copy(windowMarginDp = value))
            },
            step = 1f,
            minValue = 0f,
            maxValue = 48f,
            description = windowMarginDescription,
            formatValue = { value -> value.toInt().toString() }
        )
        // Panel elevation covers 0 to 24 dp in steps of 1 and points the preview at the panel
        // elevation region while it is edited.
        AppearanceStyleFloatValueRow(
            label = panelElevationLabel,
            value = interfaceAppearance.panelElevationDp,
            onValueChange = { value ->
                onInterfaceChange(panelElevationLabel, interfaceAppearance.copy(panelElevationDp = value))
            },
            step = 1f,
            minValue = 0f,
            maxValue = 24f,
            formatValue = { value -> value.toInt().toString() },
            previewTarget = AppearanceStylePreviewTarget.PanelElevation
        )
        // Window control strip height runs from 20 to 100 dp. It shares the WindowControlStrip
        // preview target with the button width row below, so both rows highlight the same preview
        // area.
        AppearanceStyleFloatValueRow(
            label = windowControlsHeightLabel,
            value = interfaceAppearance.windowControlsHeightDp,
            onValueChange = { value ->
                onInterfaceChange(windowControlsHeightLabel, interfaceAppearance.copy(windowControlsHeightDp = value))
            },
            step = 1f,
            minValue = 20f,
            maxValue = 100f,
            formatValue = { value -> value.toInt().toString() },
            previewTarget = AppearanceStylePreviewTarget.WindowControlStrip
        )
        // Button width uses the same 20 to 100 range and step as the strip height. Only the copied
        // property and the label differ.
        AppearanceStyleFloatValueRow(
            label = windowControlButtonWidthLabel,
            value = interfaceAppearance.windowControlButtonWidthDp,
            onValueChange = { value ->
                onInterfaceChange(
                    windowControlButtonWidthLabel,
                    interfaceAppearance.copy(windowControlButtonWidthDp = value)
                )
            },
            step = 1f,
            minValue = 20f,
            maxValue = 100f,
            formatValue = { value -> value.toInt().toString() },
            previewTarget = AppearanceStylePreviewTarget.WindowControlStrip
        )
    }

    // Its content may be no more than the on/off switch, because the per-group rows below appear
    // only while group colours are enabled.
    val bookGroupColorsGroup = "interface_bible_book_group_colors"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_interface_group_bible_book_group_colors),
        expanded = expandedGroups[bookGroupColorsGroup] == true,
        onToggle = { expandedGroups[bookGroupColorsGroup] = !(expandedGroups[bookGroupColorsGroup] == true) },
    ) {
        interfaceEditBooksSection(
            bookGroupColorsEnabledLabel,
            books,
            onBooksChange,
            interfaceAppearance,
            previewAppearanceMode,
        )
    }
}

/**
 * The switch is always emitted. The fallback note and the per-group colour rows follow only when
 * book group colours are enabled. Turning the switch off copies only the flag, so the group
 * colours stored in books remain and come back when it is turned on again.
 */
@Composable
private fun interfaceEditBooksSection(
    bookGroupColorsEnabledLabel: String,
    books: BooksAppearance,
    onBooksChange: (String, BooksAppearance) -> Unit,
    interfaceAppearance: InterfaceAppearance,
    previewAppearanceMode: AppearanceMode
) {
    AppearanceStyleBooleanRow(
        label = bookGroupColorsEnabledLabel,
        checked = books.bookGroupColorsEnabled,
        onCheckedChange = { checked ->
            onBooksChange(
                bookGroupColorsEnabledLabel,
                books.copy(bookGroupColorsEnabled = checked)
            )
        }
    )
    if (books.bookGroupColorsEnabled) {
        val colors = interfaceAppearance.colors
        // True when either the day or the night palette has to fall back to defaults
        val usesFallbackPalette = remember(books, colors) {
            // Checks day (false) first, then night (true); any stops at the first palette that
            // reports a fallback. Because of remember keyed on books and colors, both resolves run
            // again only when one of those values changes.
            listOf(false, true).any { useNightMode ->
                ReadableBookGroupColors.resolve(books, interfaceAppearance.colors, useNightMode).usesFallbackPalette
            }
        }
        // The note sits above the per-group rows and appears when ReadableBookGroupColors falls
        // back for either appearance mode.
        if (usesFallbackPalette) {
            AppearanceStyleAncillaryNote(
                text = stringResource(Res.string.appearance_style_edit_book_group_colors_fallback_note)
            )
        }
        // One row per enum entry, in declaration order. The localized group name serves as both
        // caption and change label. withGroupForegroundColor returns the BooksAppearance that is
        // reported, built from the books of this composition.
        BibleBookGroup.entries.forEach { group: BibleBookGroup ->
            val label = bibleBookGroupLabel(group)
            val color = books.foregroundForGroup(group)
            AppearanceStyleDayNightColorRow(
                label = label,
                color = color,
                previewAppearanceMode = previewAppearanceMode,
                onColorChange = { updated: DayNightColor ->
                    onBooksChange(label, books.withGroupForegroundColor(group, updated))
                }
            )
        }
    }
}

/**
 * Same as the full field below, for callers that pass the handler as a trailing lambda.
 */
@Composable
private fun InterfaceColorField(
    label: String,
    color: DayNightColor,
    previewAppearanceMode: AppearanceMode,
    previewTarget: AppearanceStylePreviewTarget,
    onColorChange: (String, DayNightColor) -> Unit,
) = InterfaceColorField(label, color, previewAppearanceMode, previewTarget, onColorChange, note = null)

/**
 * One interface colour: a day/night row whose changes report the row label as the field key. The
 * optional note and contrast warning show under the label.
 */
@Composable
private fun InterfaceColorField(
    label: String,
    color: DayNightColor,
    previewAppearanceMode: AppearanceMode,
    previewTarget: AppearanceStylePreviewTarget,
    onColorChange: (String, DayNightColor) -> Unit,
    note: String? = null,
    contrastWarning: String? = null,
) {
    // The row's own handler sees only the colour, so this wrapper adds the caption, which tells
    // the parent which setting changed. note is shown as the row description and contrastWarning
    // as its warning.
    AppearanceStyleDayNightColorRow(
        label = label,
        color = color,
        previewAppearanceMode = previewAppearanceMode,
        onColorChange = { updated -> interfaceColorFieldChange(onColorChange, label, updated) },
        description = note,
        warning = contrastWarning,
        previewTarget = previewTarget,
    )
}

/**
 * Forwards the row caption as the change label. InterfaceColorsEditor passes it on unchanged, and
 * the page wrapper then sends it to onInterfaceChange.
 */
private fun interfaceColorFieldChange(
    onColorChange: (String, DayNightColor) -> Unit,
    label: String,
    updated: DayNightColor
) {
    onColorChange(label, updated)
}

/**
 * Only the flag changes. The stored background colour stays in bible, so turning the override back
 * on shows the previously chosen colour again.
 */
private fun bibleEditOverrideToggled(
    onBibleChange: (String, BibleAppearance) -> Unit,
    overrideLabel: String,
    bible: BibleAppearance,
    checked: Boolean
) {
    onBibleChange(
        overrideLabel,
        bible.copy(overrideWorkspaceWindowBackground = checked)
    )
}

private fun bibleEditBackgroundChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    backgroundLabel: String,
    bible: BibleAppearance,
    updated: DayNightColor
) {
    onBibleChange(
        backgroundLabel,
        bible.copy(backgroundColor = updated)
    )
}

/**
 * The row works with floats, but the stored opacity is an Int percentage. toInt truncates toward
 * zero and coerceIn bounds the result, so 57.9 stores 57, -3 stores 0 and 130 stores 100.
 */
private fun bibleEditHighlightingOpacityChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    highlightingOpacityLabel: String,
    bible: BibleAppearance,
    value: Float
) {
    onBibleChange(
        highlightingOpacityLabel,
        bible.copy(backgroundColorOpacity = value.toInt().coerceIn(0, 100))
    )
}

/**
 * Truncates the same way as the handler, so the shown text matches what is stored: 37.8 shows as
 * 37%.
 */
private fun bibleEditPercentText(
    it: Float
): String = "${it.toInt()}%"

/**
 * Truncated, then bounded to 3..50, the same range the row uses. For example, 2.6 truncates to 2
 * and is then raised to 3.
 */
private fun bibleEditAnnotationBarWidthChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    annotationBarWidthLabel: String,
    bible: BibleAppearance,
    value: Float
) {
    onBibleChange(
        annotationBarWidthLabel,
        bible.copy(annotationMarkerWidth = value.toInt().coerceIn(3, 50))
    )
}

private fun bibleEditAnnotationBarWidthText(
    it: Float
): String = "${it.toInt()}"

/**
 * Bounded to 1..10, so 12 stores 10, while 0.5 truncates to 0 and stores 1.
 */
private fun bibleEditReadingPlanBarWidthChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    readingPlanBarWidthLabel: String,
    bible: BibleAppearance,
    value: Float
) {
    onBibleChange(
        readingPlanBarWidthLabel,
        bible.copy(readingPlanItemBarWidth = value.toInt().coerceIn(1, 10))
    )
}

private fun bibleEditReadingPlanBarWidthText(
    it: Float
): String = "${it.toInt()}"

// Bible page rows: background override and color, highlighting opacity and marker bar widths.
@Composable
internal fun bibleEditPageContent(
    bible: BibleAppearance,
    overrideLabel: String,
    backgroundLabel: String,
    previewAppearanceMode: AppearanceMode,
    onBibleChange: (String, BibleAppearance) -> Unit,
) {
    val override = AppearanceStylePreviewTarget.BibleBackgroundOverride
    // Remembered with the callback, the label and bible as keys, so the handler is rebuilt
    // whenever bible changes and always copies the bible of the current composition. Between
    // changes, the row receives the same lambda instance.
    val onOverrideChange: (Boolean) -> Unit = remember(onBibleChange, overrideLabel, bible) {
        { checked: Boolean -> bibleEditOverrideToggled(onBibleChange, overrideLabel, bible, checked) }
    }
    AppearanceStyleBooleanRow(
        label = overrideLabel,
        checked = bible.overrideWorkspaceWindowBackground,
        onCheckedChange = onOverrideChange,
        previewTarget = override,
    )

    // The colour row and its remembered handler exist only while the override is on. Turning the
    // switch off drops them, and turning it on again creates them anew.
    if (bible.overrideWorkspaceWindowBackground) {
        val background = AppearanceStylePreviewTarget.BibleBackground
        val onBackgroundChange: (DayNightColor) -> Unit = remember(onBibleChange, backgroundLabel, bible) {
            { updated: DayNightColor -> bibleEditBackgroundChanged(onBibleChange, backgroundLabel, bible, updated) }
        }
        AppearanceStyleDayNightColorRow(
            label = backgroundLabel,
            color = bible.backgroundColor,
            previewAppearanceMode = previewAppearanceMode,
            onColorChange = onBackgroundChange,
            previewTarget = background,
        )
    }

    // These labels are resolved inside this function, unlike the override and background labels,
    // which the caller passes in.
    val highlightingOpacityLabel = stringResource(Res.string.appearance_style_edit_color_highlighting_opacity)
    val highlightingOpacityDescription =
        stringResource(Res.string.appearance_style_edit_color_highlighting_opacity_description)
    val onHighlightingOpacityChange: (Float) -> Unit = remember(onBibleChange, highlightingOpacityLabel, bible) {
        { value: Float -> bibleEditHighlightingOpacityChanged(onBibleChange, highlightingOpacityLabel, bible, value) }
    }
    // The formatter captures nothing, so it is remembered without keys and stays a single instance
    // at this call site.
    val highlightingOpacityFormatter = remember {
        { value: Float -> bibleEditPercentText(value) }
    }
    // Opacity moves in steps of 5 across 0 to 100. The stored Int is handed to the row as a float
    // and converted back by the handler above.
    AppearanceStyleFloatValueRow(
        label = highlightingOpacityLabel,
        value = bible.backgroundColorOpacity.toFloat(),
        onValueChange = onHighlightingOpacityChange,
        description = highlightingOpacityDescription,
        step = 5f,
        minValue = 0f,
        maxValue = 100f,
        formatValue = highlightingOpacityFormatter,
        previewTarget = AppearanceStylePreviewTarget.AnnotationHighlightRow,
    )

    val annotationBarWidthLabel = stringResource(Res.string.appearance_style_edit_annotation_marker_width)
    val onAnnotationBarWidthChange: (Float) -> Unit = remember(onBibleChange, annotationBarWidthLabel, bible) {
        { value: Float -> bibleEditAnnotationBarWidthChanged(onBibleChange, annotationBarWidthLabel, bible, value) }
    }
    val annotationBarWidthFormatter = remember {
        { value: Float -> bibleEditAnnotationBarWidthText(value) }
    }
    // The row's 3 to 50 range matches the bound the handler applies, so values within the row's
    // range are stored as whole numbers without changing.
    AppearanceStyleFloatValueRow(
        label = annotationBarWidthLabel,
        value = bible.annotationMarkerWidth.toFloat(),
        onValueChange = onAnnotationBarWidthChange,
        step = 1f,
        minValue = 3f,
        maxValue = 50f,
        formatValue = annotationBarWidthFormatter,
        previewTarget = AppearanceStylePreviewTarget.AnnotationMarker,
    )

    val readingPlanBarWidthLabel = stringResource(Res.string.appearance_style_edit_reading_plan_item_bar_width)
    val onReadingPlanBarWidthChange: (Float) -> Unit = remember(onBibleChange, readingPlanBarWidthLabel, bible) {
        { value: Float -> bibleEditReadingPlanBarWidthChanged(onBibleChange, readingPlanBarWidthLabel, bible, value) }
    }
    val readingPlanBarWidthFormatter = remember {
        { value: Float -> bibleEditReadingPlanBarWidthText(value) }
    }
    // The reading plan bar width row points at the same ReadingPlanItemBar preview target as the
    // reading plan bar colour row in the highlights group.
    AppearanceStyleFloatValueRow(
        label = readingPlanBarWidthLabel,
        value = bible.readingPlanItemBarWidth.toFloat(),
        onValueChange = onReadingPlanBarWidthChange,
        step = 1f,
        minValue = 1f,
        maxValue = 10f,
        formatValue = readingPlanBarWidthFormatter,
        previewTarget = AppearanceStylePreviewTarget.ReadingPlanItemBar,
    )

}

/**
 * The label is the one the text-style editor reports back, so it names whichever part of the verse
 * text style was edited.
 */
private fun textStyleChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(verseTextStyle = updated))
}

/**
 * Rounds to hundredths before storing, so a row value such as 1.4000001 is stored as 1.4. The 0.5
 * to 3.0 range is supplied to the row; this handler does not clamp.
 */
private fun lineSpacingChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    lineSpacingLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(lineSpacingLabel, bible.copy(linesSpacingRatio = value.roundedLineSpacingRatio()))
}

/**
 * Shows the ratio with two decimals, the same precision the handler rounds to.
 */
private fun lineSpacingText(ratio: Float): String {
    return ratio.toFixedDecimals(2)
}

/**
 * This handler and the four that follow each replace one dp field with the row value unchanged,
 * with no rounding or clamping in this file. Their rows use a range of 0 to 48 in steps of 0.5.
 */
private fun spaceBeforeSubheadingChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeSubheadingLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(spaceBeforeSubheadingLabel, bible.copy(spaceBeforeSubheadingDp = value))
}

private fun spaceBeforeVerseChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeVerseLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(spaceBeforeVerseLabel, bible.copy(spaceBeforeVerseDp = value))
}

private fun spaceBeforeParagraphChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeParagraphLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(spaceBeforeParagraphLabel, bible.copy(spaceBeforeParagraphDp = value))
}

private fun firstLineIndentChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    firstLineIndentLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(firstLineIndentLabel, bible.copy(firstLineIndentDp = value))
}

private fun indentChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    indentLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(indentLabel, bible.copy(horizontalIndentsDp = value))
}

/**
 * Second overload with this name, told apart by its parameters. It lays out, in order, the verse
 * text style, the line spacing ratio, the spacing and indent values, and the verse number style.
 * The caller supplies the spacing labels, which serve as change labels too; the two text-style
 * editors resolve their own captions.
 */
@Composable
internal fun bibleEditPageContent(
    bible: BibleAppearance,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    onBibleChange: (String, BibleAppearance) -> Unit,
    lineSpacingLabel: String,
    spaceBeforeSubheadingLabel: String,
    spaceBeforeVerseLabel: String,
    spaceBeforeParagraphLabel: String,
    firstLineIndentLabel: String,
    indentLabel: String,
) {
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_verse_text),
        textStyle = bible.verseTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.VerseText,
        onTextStyleChange = { label, updated -> textStyleChanged(onBibleChange, bible, label, updated) },
    )
    // Steps of 0.05 across 0.5 to 3.0. The function reference ::lineSpacingText is a stable
    // formatter, and the handler rounds each value to hundredths before it is stored.
    AppearanceStyleFloatValueRow(
        label = lineSpacingLabel,
        value = bible.linesSpacingRatio,
        onValueChange = { v -> lineSpacingChanged(onBibleChange, lineSpacingLabel, bible, v) },
        step = 0.05f,
        minValue = 0.5f,
        maxValue = 3.0f,
        formatValue = ::lineSpacingText,
        previewTarget = AppearanceStylePreviewTarget.LineSpacing,
    )
    AppearanceStyleFloatValueRow(
        label = spaceBeforeSubheadingLabel,
        value = bible.spaceBeforeSubheadingDp,
        onValueChange = { v ->
            spaceBeforeSubheadingChanged(onBibleChange, spaceBeforeSubheadingLabel, bible, v)
        },
        step = 0.5f,
        minValue = 0f,
        maxValue = 48f,
        previewTarget = AppearanceStylePreviewTarget.SpaceBeforeSubheading,
    )
    AppearanceStyleFloatValueRow(
        label = spaceBeforeVerseLabel,
        value = bible.spaceBeforeVerseDp,
        onValueChange = { v ->
            spaceBeforeVerseChanged(onBibleChange, spaceBeforeVerseLabel, bible, v)
        },
        step = 0.5f,
        minValue = 0f,
        maxValue = 48f,
        previewTarget = AppearanceStylePreviewTarget.SpaceBeforeVerse,
    )
    AppearanceStyleFloatValueRow(
        label = spaceBeforeParagraphLabel,
        value = bible.spaceBeforeParagraphDp,
        onValueChange = { v ->
            spaceBeforeParagraphChanged(onBibleChange, spaceBeforeParagraphLabel, bible, v)
        },
        step = 0.5f,
        minValue = 0f,
        maxValue = 48f,
        previewTarget = AppearanceStylePreviewTarget.SpaceBeforeParagraph,
    )
    AppearanceStyleFloatValueRow(
        label = firstLineIndentLabel,
        value = bible.firstLineIndentDp,
        onValueChange = { v ->
            firstLineIndentChanged(onBibleChange, firstLineIndentLabel, bible, v)
        },
        step = 0.5f,
        minValue = 0f,
        maxValue = 48f,
        previewTarget = AppearanceStylePreviewTarget.FirstLineIndent,
    )
    // A single value, horizontalIndentsDp, backs this row; no separate left and right indents are
    // edited here.
    AppearanceStyleFloatValueRow(
        label = indentLabel,
        value = bible.horizontalIndentsDp,
        onValueChange = { v ->
            indentChanged(onBibleChange, indentLabel, bible, v)
        },
        step = 0.5f,
        minValue = 0f,
        maxValue = 48f,
        previewTarget = AppearanceStylePreviewTarget.HorizontalIndent,
    )
    // The verse number style editor comes after the spacing rows and writes verseNumberTextStyle
    // through bibleVerseNumberStyleChanged.
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_verse_number),
        textStyle = bible.verseNumberTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.VerseNumber,
        onTextStyleChange = { label, updated ->
            bibleVerseNumberStyleChanged(onBibleChange, bible, label, updated)
        },
    )
}

private fun bibleVerseNumberStyleChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(verseNumberTextStyle = updated))
}

private fun bibleTitleStyleChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(bookTitleTextStyle = updated))
}

private fun bibleHeadingStyleChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(subheadingTextStyle = updated))
}

private fun bibleFootnoteStyleChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(footnoteAndCommentaryLinkTextStyle = updated))
}

// Colour editors of the Bible style page; each change handler is remembered per callback and bible.
@Composable
internal fun BibleEditPage(
    bible: BibleAppearance,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    onBibleChange: (String, BibleAppearance) -> Unit,
) {
    // Each of the six rows repeats the same steps: caption, current style, a handler remembered on
    // onBibleChange and bible, then the editor. The change label passed on is the one the editor
    // reports back, not the caption captured here, which is why the remember keys do not include
    // the caption.
    val wordsOfJesusLabel = stringResource(Res.string.appearance_style_edit_color_words_of_jesus)
    val wordsOfJesusStyle = bible.wordsOfJesusTextStyle
    val onWordsOfJesusChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> wordsOfJesusChange(onBibleChange, bible, label, updated) }
    }
    TextStyleColorEditor(
        label = wordsOfJesusLabel,
        textStyle = wordsOfJesusStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.WordsOfJesus,
        onTextStyleChange = onWordsOfJesusChange,
    )

    val insertedWordsOfJesusLabel = stringResource(Res.string.appearance_style_edit_color_inserted_words_of_jesus)
    val insertedWordsOfJesusStyle = bible.insertedWordsOfJesusTextStyle
    val onInsertedWordsOfJesusChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> insertedWordsOfJesusChange(onBibleChange, bible, label, updated) }
    }
    TextStyleColorEditor(
        label = insertedWordsOfJesusLabel,
        textStyle = insertedWordsOfJesusStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.InsertedWordsOfJesus,
        onTextStyleChange = onInsertedWordsOfJesusChange,
    )

    val emphasizedWordsOfJesusLabel = stringResource(Res.string.appearance_style_edit_color_emphasized_words_of_jesus)
    val emphasizedWordsOfJesusStyle = bible.emphasizedWordsOfJesusTextStyle
    val onEmphasizedWordsOfJesusChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> emphasizedWordsOfJesusChange(onBibleChange, bible, label, updated) }
    }
    TextStyleColorEditor(
        label = emphasizedWordsOfJesusLabel,
        textStyle = emphasizedWordsOfJesusStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.EmphasizedWordsOfJesus,
        onTextStyleChange = onEmphasizedWordsOfJesusChange,
    )

    val insertedWordLabel = stringResource(Res.string.appearance_style_edit_color_inserted_word)
    val insertedWordStyle = bible.insertedWordTextStyle
    val onInsertedWordChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> insertedWordChange(onBibleChange, bible, label, updated) }
    }
    TextStyleColorEditor(
        label = insertedWordLabel,
        textStyle = insertedWordStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.InsertedWord,
        onTextStyleChange = onInsertedWordChange,
    )

    val emphasisLabel = stringResource(Res.string.appearance_style_edit_color_emphasis)
    val emphasisStyle = bible.emphasisTextStyle
    val onEmphasisChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> emphasisChange(onBibleChange, bible, label, updated) }
    }
    TextStyleColorEditor(
        label = emphasisLabel,
        textStyle = emphasisStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.Emphasis,
        onTextStyleChange = onEmphasisChange,
    )

    val noteLabel = stringResource(Res.string.appearance_style_edit_color_note)
    val noteStyle = bible.noteTextStyle
    val onNoteChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> noteChange(onBibleChange, bible, label, updated) }
    }
    TextStyleColorEditor(
        label = noteLabel,
        textStyle = noteStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.Note,
        onTextStyleChange = onNoteChange,
    )
}

/**
 * Each helper from here on replaces one StyleTextStyle field of bible and forwards the editor's
 * label. The rows in the first BibleEditPage overload call them through their remembered lambdas.
 */
private fun wordsOfJesusChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(wordsOfJesusTextStyle = updated))
}

private fun insertedWordsOfJesusChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(insertedWordsOfJesusTextStyle = updated))
}

private fun emphasizedWordsOfJesusChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(emphasizedWordsOfJesusTextStyle = updated))
}

private fun insertedWordChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(insertedWordTextStyle = updated))
}

private fun emphasisChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(emphasisTextStyle = updated))
}

private fun noteChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(noteTextStyle = updated))
}

private fun footnoteChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(footnoteAndCommentaryLinkTextStyle = updated))
}

private fun crossReferenceChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(crossReferencesTextStyle = updated))
}

private fun strongNumberChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(strongNumbersTextStyle = updated))
}

private fun morphologyChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(interlinearMorphologyTextStyle = updated))
}

// Colour editors for the Bible's remark marker, footnote/commentary link, Strong number and
// cross-reference text styles; each change is applied to a copy of the Bible appearance.
@Composable
internal fun BibleEditPage(
    bible: BibleAppearance,
    availableFonts: List<String>,
    previewAppearanceMode: AppearanceMode,
    onBibleChange: (String, BibleAppearance) -> Unit,
) {
    // This overload differs from the first four-parameter one only in the order of availableFonts
    // and previewAppearanceMode, so positional calls choose between them by argument types. Its
    // handlers are remembered inline on onBibleChange and bible and copy straight into the
    // matching field.
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_remark_marker),
        textStyle = bible.remarkMarkerTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.RemarkMarker,
        onTextStyleChange = remember(onBibleChange, bible) { { label: String, updated: StyleTextStyle -> onBibleChange(label, bible.copy(remarkMarkerTextStyle = updated)) } },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_footnote_and_commentary_link),
        textStyle = bible.footnoteAndCommentaryLinkTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.FootnoteAndCommentaryLink,
        onTextStyleChange = remember(onBibleChange, bible) { { label: String, updated: StyleTextStyle -> onBibleChange(label, bible.copy(footnoteAndCommentaryLinkTextStyle = updated)) } },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_strong_number),
        textStyle = bible.strongNumbersTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.StrongNumber,
        onTextStyleChange = remember(onBibleChange, bible) { { label: String, updated: StyleTextStyle -> onBibleChange(label, bible.copy(strongNumbersTextStyle = updated)) } },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_cross_reference),
        textStyle = bible.crossReferencesTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.CrossReference,
        onTextStyleChange = remember(onBibleChange, bible) { { label: String, updated: StyleTextStyle -> onBibleChange(label, bible.copy(crossReferencesTextStyle = updated)) } },
    )
}

// Interlinear row styles and spacing controls of the Bible edit page.
@Composable
internal fun BibleEditPageCategoryInterlinear(
    bible: BibleAppearance,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    onBibleChange: (String, BibleAppearance) -> Unit,
    interlinearVerticalSpaceLabel: String,
    interlinearHorizontalSpaceLabel: String,
) {
    // Text-style rows in this interlinear group pass previewTarget = null. Their handlers are
    // plain lambdas, rebuilt on every composition, each capturing the bible of that composition.
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_explanation),
        textStyle = bible.interlinearExplanationTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(interlinearExplanationTextStyle = updated)) },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_lexeme),
        textStyle = bible.interlinearLexemeTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(interlinearLexemeTextStyle = updated)) },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_transliteration),
        textStyle = bible.interlinearTransliterationTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(interlinearTransliterationTextStyle = updated)) },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_pronunciation),
        textStyle = bible.interlinearPronunciationTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(interlinearPronunciationTextStyle = updated)) },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_short_definition),
        textStyle = bible.interlinearShortDefinitionTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(interlinearShortDefinitionTextStyle = updated)) },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_strong_number),
        textStyle = bible.interlinearStrongNumberTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(interlinearStrongNumberTextStyle = updated)) },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_morphology),
        textStyle = bible.interlinearMorphologyTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(interlinearMorphologyTextStyle = updated)) },
    )

    // Interlinear spacing, in dp.
    AppearanceStyleFloatValueRow(
        label = interlinearVerticalSpaceLabel,
        value = bible.interlinearVerticalSpaceDp,
        onValueChange = { value -> onBibleChange(interlinearVerticalSpaceLabel, bible.copy(interlinearVerticalSpaceDp = value)) },
        minValue = 0f,
        maxValue = 48f,
        step = 0.5f,
    )

    // Neither interlinear spacing row passes a formatter or a preview target, so the row's
    // defaults apply, and the handlers store the value exactly as received.
    AppearanceStyleFloatValueRow(
        label = interlinearHorizontalSpaceLabel,
        value = bible.interlinearHorizontalSpaceDp,
        onValueChange = { value -> onBibleChange(interlinearHorizontalSpaceLabel, bible.copy(interlinearHorizontalSpaceDp = value)) },
        minValue = 0f,
        maxValue = 48f,
        step = 0.5f,
    )
}

/**
 * Three helpers for the annotation styles. Each replaces one field and forwards the editor's label
 * unchanged.
 */
private fun onAnnotationCategoryTextStyleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle
) {
    onBibleChange(label, bible.copy(annotationCategoryTextStyle = updated))
}

private fun onAnnotationCommentTextStyleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle
) {
    onBibleChange(label, bible.copy(annotationCommentTextStyle = updated))
}

private fun onAnnotationCommentLinkTextStyleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle
) {
    onBibleChange(label, bible.copy(annotationCommentLinkTextStyle = updated))
}

// Colour editors for the annotation text styles of the Bible edit page.
@Composable
internal fun BibleAnnotationColorEditors(
    bible: BibleAppearance,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    onBibleChange: (String, BibleAppearance) -> Unit
) {
    // Positional arguments follow TextStyleColorEditor's order: caption, style, mode, fonts,
    // preview target, handler. The remembered handler is the sixth, so the typography-blink and
    // underline flags keep their defaults.
    TextStyleColorEditor(
        stringResource(Res.string.appearance_style_edit_color_annotation_category),
        bible.annotationCategoryTextStyle,
        previewAppearanceMode,
        availableFonts,
        AppearanceStylePreviewTarget.AnnotationCategory,
        remember(onBibleChange, bible) {
            { label: String, updated: StyleTextStyle ->
                onAnnotationCategoryTextStyleChange(onBibleChange, bible, label, updated)
            }
        }
    )
    TextStyleColorEditor(
        stringResource(Res.string.appearance_style_edit_color_annotation_comment),
        bible.annotationCommentTextStyle,
        previewAppearanceMode,
        availableFonts,
        AppearanceStylePreviewTarget.AnnotationComment,
        remember(onBibleChange, bible) {
            { label: String, updated: StyleTextStyle ->
                onAnnotationCommentTextStyleChange(onBibleChange, bible, label, updated)
            }
        }
    )
    TextStyleColorEditor(
        stringResource(Res.string.appearance_style_edit_color_annotation_comment_link),
        bible.annotationCommentLinkTextStyle,
        previewAppearanceMode,
        availableFonts,
        AppearanceStylePreviewTarget.AnnotationCommentLink,
        remember(onBibleChange, bible) {
            { label: String, updated: StyleTextStyle ->
                onAnnotationCommentLinkTextStyleChange(onBibleChange, bible, label, updated)
            }
        }
    )
}

private fun onBookTitleTextStyleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle
) {
    onBibleChange(label, bible.copy(bookTitleTextStyle = updated))
}

private fun onSpaceBeforeBookTitleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeBookTitleLabel: String,
    bible: BibleAppearance,
    value: Float
) {
    onBibleChange(spaceBeforeBookTitleLabel, bible.copy(spaceBeforeBookTitleDp = value))
}

private fun onChapterTitleTextStyleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle
) {
    onBibleChange(label, bible.copy(chapterTitleTextStyle = updated))
}

private fun onSpaceBeforeChapterTitleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeChapterTitleLabel: String,
    bible: BibleAppearance,
    value: Float
) {
    onBibleChange(spaceBeforeChapterTitleLabel, bible.copy(spaceBeforeChapterTitleDp = value))
}

private fun onVerseNumberTextStyleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle
) {
    onBibleChange(label, bible.copy(verseNumberTextStyle = updated))
}

// Bible edit page and the update handlers for its colour, spacing and count controls.
@Composable
internal fun BibleEditPage(
    bible: BibleAppearance,
    availableFonts: List<String>,
    previewAppearanceMode: AppearanceMode,
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeBookTitleLabel: String,
    spaceBeforeChapterTitleLabel: String,
) {
// Each title style is followed by the space before it. These space rows pass no step or formatter,
// so the row's defaults apply, and their inline handlers store the value as received.
TextStyleColorEditor(label = stringResource(Res.string.appearance_style_edit_color_book_title), textStyle = bible.bookTitleTextStyle, previewAppearanceMode = previewAppearanceMode, availableFonts = availableFonts, previewTarget = AppearanceStylePreviewTarget.BookTitle, onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(bookTitleTextStyle = updated)) })
AppearanceStyleFloatValueRow(label = spaceBeforeBookTitleLabel, value = bible.spaceBeforeBookTitleDp, onValueChange = { value -> onBibleChange(spaceBeforeBookTitleLabel, bible.copy(spaceBeforeBookTitleDp = value)) }, minValue = 0f, maxValue = 48f, previewTarget = AppearanceStylePreviewTarget.SpaceBeforeBookTitle)
TextStyleColorEditor(label = stringResource(Res.string.appearance_style_edit_color_chapter_title), textStyle = bible.chapterTitleTextStyle, previewAppearanceMode = previewAppearanceMode, availableFonts = availableFonts, previewTarget = AppearanceStylePreviewTarget.ChapterTitle, onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(chapterTitleTextStyle = updated)) })
AppearanceStyleFloatValueRow(label = spaceBeforeChapterTitleLabel, value = bible.spaceBeforeChapterTitleDp, onValueChange = { value -> onBibleChange(spaceBeforeChapterTitleLabel, bible.copy(spaceBeforeChapterTitleDp = value)) }, minValue = 0f, maxValue = 48f, previewTarget = AppearanceStylePreviewTarget.SpaceBeforeChapterTitle)
// The subheading style closes the group with no spacing row after it in this overload.
TextStyleColorEditor(label = stringResource(Res.string.appearance_style_edit_color_subheading), textStyle = bible.subheadingTextStyle, previewAppearanceMode = previewAppearanceMode, availableFonts = availableFonts, previewTarget = AppearanceStylePreviewTarget.Subheading, onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(subheadingTextStyle = updated)) })
}

/**
 * Helpers for bibleEditPageHighlights. Each copies one colour or list into bible and reports the
 * label it was given.
 */
private fun selectedTextColorChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    selectedTextLabel: String,
    bible: BibleAppearance,
    updated: DayNightColor,
) {
onBibleChange(selectedTextLabel, bible.copy(selectedTextBackgroundColor = updated))
}

private fun activatedHyperlinkColorChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    activatedHyperlinkLabel: String,
    bible: BibleAppearance,
    updated: DayNightColor,
) {
onBibleChange(activatedHyperlinkLabel, bible.copy(activatedHyperlinkBackgroundColor = updated))
}

private fun readingPlanItemBarColorChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    readingPlanItemBarLabel: String,
    bible: BibleAppearance,
    updated: DayNightColor,
) {
onBibleChange(readingPlanItemBarLabel, bible.copy(readingPlanItemBarColor = updated))
}

/**
 * Truncates the row value and resizes the annotation colour list through withCount, with a maximum
 * of 99. On a list of 6, 4.0 keeps the first four, 8.0 appends two copies of the sixth, and 0.0
 * keeps only the first.
 */
private fun numberOfColorsChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    numberOfColorsLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
onBibleChange(numberOfColorsLabel, bible.copy(annotationCategoryColors = bible.annotationCategoryColors.withCount(value.toInt(), 99)))
}

/**
 * Shows a count as a whole number, so 4.0 is displayed as 4.
 */
private fun numberOfColorsLabel(it: Float): String = it.toInt().toString()

/**
 * Copies the list, replaces one entry and stores the copy, so the list held by the previous bible
 * is left as it was. The index comes from forEachIndexed over the same bible's list, so it is
 * within range and the count does not change.
 */
private fun annotationCategoryColorChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    label: String,
    bible: BibleAppearance,
    index: Int,
    updated: DayNightColor,
) {
val colors = bible.annotationCategoryColors.toMutableList().also { it[index] = updated }
onBibleChange(label, bible.copy(annotationCategoryColors = colors))
}

/**
 * Highlights group of the Bible page: selected text, activated hyperlink and reading plan bar
 * colours, then the number of annotation colours and one row per colour.
 */
@Composable
internal fun bibleEditPageHighlights(
    bible: BibleAppearance,
    selectedTextLabel: String,
    previewAppearanceMode: AppearanceMode,
    onBibleChange: (String, BibleAppearance) -> Unit,
    activatedHyperlinkLabel: String,
    numberOfColorsLabel: String,
) {
    // These handlers are plain lambdas, rebuilt on every composition, and each calls a helper
    // above with the bible of that composition.
    AppearanceStyleDayNightColorRow(
        label = selectedTextLabel,
        color = bible.selectedTextBackgroundColor,
        previewAppearanceMode = previewAppearanceMode,
        onColorChange = { updated -> selectedTextColorChanged(onBibleChange, selectedTextLabel, bible, updated) },
        previewTarget = AppearanceStylePreviewTarget.SelectedText,
    )
    AppearanceStyleDayNightColorRow(
        label = activatedHyperlinkLabel,
        color = bible.activatedHyperlinkBackgroundColor,
        previewAppearanceMode = previewAppearanceMode,
        onColorChange = { updated -> activatedHyperlinkColorChanged(onBibleChange, activatedHyperlinkLabel, bible, updated) },
        previewTarget = AppearanceStylePreviewTarget.ActivatedHyperlink,
    )
    // This label is resolved here, while the selected-text and activated-hyperlink labels come in
    // as parameters.
    val readingPlanItemBarLabel = stringResource(Res.string.appearance_style_edit_color_reading_plan_item_bar)
    AppearanceStyleDayNightColorRow(
        label = readingPlanItemBarLabel,
        color = bible.readingPlanItemBarColor,
        previewAppearanceMode = previewAppearanceMode,
        onColorChange = { updated -> readingPlanItemBarColorChanged(onBibleChange, readingPlanItemBarLabel, bible, updated) },
        previewTarget = AppearanceStylePreviewTarget.ReadingPlanItemBar,
    )
    // The count row shows the current list size. Moving it resizes the list, which on the next
    // composition changes how many colour rows the loop below emits.
    AppearanceStyleFloatValueRow(
        label = numberOfColorsLabel,
        value = bible.annotationCategoryColors.size.toFloat(),
        onValueChange = { value -> numberOfColorsChanged(onBibleChange, numberOfColorsLabel, bible, value) },
        minValue = 1f,
        maxValue = 99f,
        formatValue = ::numberOfColorsLabel,
        previewTarget = AppearanceStylePreviewTarget.AnnotationHighlightRow,
    )
    // Captions number the rows from 1, and each caption also serves as the change label. The
    // preview target carries the 0-based index, so row 1 points at AnnotationHighlight(0).
    bible.annotationCategoryColors.forEachIndexed { index, color ->
        val label = stringResource(Res.string.appearance_style_edit_color_annotation_or_highlight, index + 1)
        AppearanceStyleDayNightColorRow(
            label = label,
            color = color,
            previewAppearanceMode = previewAppearanceMode,
            onColorChange = { updated -> annotationCategoryColorChanged(onBibleChange, label, bible, index, updated) },
            previewTarget = AppearanceStylePreviewTarget.AnnotationHighlight(index),
        )
    }
}

/**
 * Style edits the bible view: selected text, activated hyperlinks, reading plan item bar,
 * annotation highlights and underlines.
 */
@Composable
internal fun BibleEditPage(
    bible: BibleAppearance,
    defaultBible: BibleAppearance,
    onBibleChange: (String, BibleAppearance) -> Unit,
    previewAppearanceMode: AppearanceMode,
) {
    // Labels resolved here: the count caption is reused for both the annotation count row and the
    // underline count row below.
    val selectedTextLabel = stringResource(Res.string.appearance_style_edit_color_selected_text)
    val activatedHyperlinkLabel = stringResource(Res.string.appearance_style_edit_color_activated_hyperlink)
    val numberOfColorsLabel = stringResource(Res.string.appearance_style_edit_value_number_of_colors)

    // The same three colour rows as bibleEditPageHighlights, with the copy written inline in each
    // handler instead of through a helper.
    AppearanceStyleDayNightColorRow(
        label = selectedTextLabel,
        color = bible.selectedTextBackgroundColor,
        previewAppearanceMode = previewAppearanceMode,
        onColorChange = { updated ->
            onBibleChange(selectedTextLabel, bible.copy(selectedTextBackgroundColor = updated))
        },
        previewTarget = AppearanceStylePreviewTarget.SelectedText,
    )
    AppearanceStyleDayNightColorRow(
        label = activatedHyperlinkLabel,
        color = bible.activatedHyperlinkBackgroundColor,
        previewAppearanceMode = previewAppearanceMode,
        onColorChange = { updated ->
            onBibleChange(activatedHyperlinkLabel, bible.copy(activatedHyperlinkBackgroundColor = updated))
        },
        previewTarget = AppearanceStylePreviewTarget.ActivatedHyperlink,
    )
    val readingPlanItemBarLabel = stringResource(Res.string.appearance_style_edit_color_reading_plan_item_bar)
    AppearanceStyleDayNightColorRow(
        label = readingPlanItemBarLabel,
        color = bible.readingPlanItemBarColor,
        previewAppearanceMode = previewAppearanceMode,
        onColorChange = { updated ->
            onBibleChange(readingPlanItemBarLabel, bible.copy(readingPlanItemBarColor = updated))
        },
        previewTarget = AppearanceStylePreviewTarget.ReadingPlanItemBar,
    )
    // Annotation colour count from 1 to 99. withCount clamps and pads in the same way as
    // numberOfColorsChanged.
    AppearanceStyleFloatValueRow(
        label = numberOfColorsLabel,
        value = bible.annotationCategoryColors.size.toFloat(),
        onValueChange = { value ->
            onBibleChange(
                numberOfColorsLabel,
                bible.copy(annotationCategoryColors = bible.annotationCategoryColors.withCount(value.toInt(), 99))
            )
        },
        minValue = 1f,
        maxValue = 99f,
        formatValue = { value -> value.toInt().toString() },
        previewTarget = AppearanceStylePreviewTarget.AnnotationHighlightRow,
    )
    // Each handler copies the list, replaces the entry at its loop index and stores the copy. The
    // index comes from the list being iterated, so it is within range.
    bible.annotationCategoryColors.forEachIndexed { index, color ->
        val label = stringResource(Res.string.appearance_style_edit_color_annotation_or_highlight, index + 1)
        AppearanceStyleDayNightColorRow(
            label = label,
            color = color,
            previewAppearanceMode = previewAppearanceMode,
            onColorChange = { updated ->
                val newColors = bible.annotationCategoryColors.toMutableList()
                newColors[index] = updated
                onBibleChange(label, bible.copy(annotationCategoryColors = newColors))
            },
            previewTarget = AppearanceStylePreviewTarget.AnnotationHighlight(index),
        )
    }

    // Thickness is stored as an Int. The handler truncates and bounds the value to 0..20, so 7.9
    // stores 7 and -1 stores 0.
    val underlineThicknessLabel = stringResource(Res.string.appearance_style_edit_value_underline_thickness)
    AppearanceStyleFloatValueRow(
        label = underlineThicknessLabel,
        value = bible.underlineThickness.toFloat(),
        onValueChange = { value ->
            onBibleChange(underlineThicknessLabel, bible.copy(underlineThickness = value.toInt().coerceIn(0, 20)))
        },
        minValue = 0f,
        maxValue = 20f,
        formatValue = { value -> value.toInt().toString() },
        previewTarget = AppearanceStylePreviewTarget.UnderlineColorRow,
    )

    // This count row shares its caption with the annotation count row but resizes underlineColors,
    // using the same withCount limit of 99.
    AppearanceStyleFloatValueRow(
        label = numberOfColorsLabel,
        value = bible.underlineColors.size.toFloat(),
        onValueChange = { value ->
            onBibleChange(
                numberOfColorsLabel,
                bible.copy(underlineColors = bible.underlineColors.withCount(value.toInt(), 99))
            )
        },
        minValue = 1f,
        maxValue = 99f,
        formatValue = { value -> value.toInt().toString() },
        previewTarget = AppearanceStylePreviewTarget.UnderlineColorRow,
    )
    // Underline colour rows here use the annotation-or-highlight caption with a 1-based number.
    // Each handler replaces the entry at its index in a copy of underlineColors.
    bible.underlineColors.forEachIndexed { index, color ->
        val label = stringResource(Res.string.appearance_style_edit_color_annotation_or_highlight, index + 1)
        AppearanceStyleDayNightColorRow(
            label = label,
            color = color,
            previewAppearanceMode = previewAppearanceMode,
            onColorChange = { updated ->
                val newColors = bible.underlineColors.toMutableList()
                newColors[index] = updated
                onBibleChange(label, bible.copy(underlineColors = newColors))
            },
            previewTarget = AppearanceStylePreviewTarget.UnderlineColor(index),
        )
    }
}

// Content and callbacks of the Bible underline section and the Study typography section.
// Declared in other parts of this file and used here:
//   private fun Float.roundedLineSpacingRatio(): Float
//   private fun bibleEditUnderlineThicknessChanged(onBibleChange: (String, BibleAppearance) -> Unit, label: String, bible: BibleAppearance, value: Float)
//   private fun bibleEditUnderlineThicknessText(value: Float): String
//   private fun bibleEditUnderlineColorCountChanged(onBibleChange: (String, BibleAppearance) -> Unit, label: String, bible: BibleAppearance, value: Float)
//   private fun bibleEditUnderlineColorCountText(value: Float): String
//   private fun bibleEditUnderlineColorChanged(onBibleChange: (String, BibleAppearance) -> Unit, label: String, bible: BibleAppearance, index: Int, updated: DayNightColor)
//   BibleEditPage, TextStyleColorEditor
@Composable
internal fun bibleEditPageUnderlining(
    bible: BibleAppearance,
    onBibleChange: (String, BibleAppearance) -> Unit,
    numberOfColorsLabel: String,
    previewAppearanceMode: AppearanceMode,
) {
    // The thickness caption is resolved here, while the count caption comes from the caller.
    val underlineThicknessLabel = stringResource(Res.string.appearance_style_edit_underline_thickness)
    // Positional order is caption, value, handler. The handler is remembered on the callback, the
    // caption and bible, so it always copies the current bible.
    AppearanceStyleFloatValueRow(
        underlineThicknessLabel,
        bible.underlineThickness.toFloat(),
        remember(onBibleChange, underlineThicknessLabel, bible) {
            { value: Float -> bibleEditUnderlineThicknessChanged(onBibleChange, underlineThicknessLabel, bible, value) }
        },
        step = 1.0f,
        minValue = 0.0f,
        maxValue = 20.0f,
        formatValue = remember { { value: Float -> bibleEditUnderlineThicknessText(value) } },
        previewTarget = AppearanceStylePreviewTarget.UnderlineColorRow,
    )
    // Count row for underline colours. The remembered handler resizes the list through
    // bibleEditUnderlineColorCountChanged, between 1 and 99.
    AppearanceStyleFloatValueRow(
        numberOfColorsLabel,
        bible.underlineColors.size.toFloat(),
        remember(onBibleChange, numberOfColorsLabel, bible) {
            { value: Float -> bibleEditUnderlineColorCountChanged(onBibleChange, numberOfColorsLabel, bible, value) }
        },
        step = 1.0f,
        minValue = 1.0f,
        maxValue = 99.0f,
        formatValue = remember { { value: Float -> bibleEditUnderlineColorCountText(value) } },
        previewTarget = AppearanceStylePreviewTarget.UnderlineColorRow,
    )
    // One colour row per underline colour, labelled from 1.
    bible.underlineColors.forEachIndexed { index, color ->
        val label = stringResource(Res.string.appearance_style_edit_color_underline, index + 1)
        // The handler is remembered per callback, caption, bible and index. Because the index is a
        // key, each row's handler stays tied to its own position in the list.
        AppearanceStyleDayNightColorRow(
            label,
            color,
            previewAppearanceMode,
            remember(onBibleChange, label, bible, index) {
                { updated: DayNightColor -> bibleEditUnderlineColorChanged(onBibleChange, label, bible, index, updated) }
            },
            previewTarget = AppearanceStylePreviewTarget.UnderlineColor(index),
        )
    }
}

/**
 * Truncates and bounds to 0..20, so 20.4 stores 20 and -1 stores 0, matching the row's range.
 */
private fun bibleEditUnderlineThicknessChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    label: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(label, bible.copy(underlineThickness = value.toInt().coerceIn(0, 20)))
}

/**
 * Whole-number display, matching the truncation that the handler applies.
 */
private fun bibleEditUnderlineThicknessText(value: Float): String = value.toInt().toString()

/**
 * Truncates, then resizes underlineColors through withCount with a maximum of 99. Trimming keeps
 * the leading colours, and growing repeats the last one.
 */
private fun bibleEditUnderlineColorCountChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    label: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(label, bible.copy(underlineColors = bible.underlineColors.withCount(value.toInt(), 99)))
}

private fun bibleEditUnderlineColorCountText(value: Float): String = value.toInt().toString()

/**
 * Copies, replaces one entry and stores the copy. The index comes from the loop over the same
 * bible's underlineColors, so it is within range.
 */
private fun bibleEditUnderlineColorChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    label: String,
    bible: BibleAppearance,
    index: Int,
    updated: DayNightColor,
) {
    val colors = bible.underlineColors.toMutableList().also { it[index] = updated }
    onBibleChange(label, bible.copy(underlineColors = colors))
}

@Composable
private fun bibleEditPageDelegate(
    bible: BibleAppearance,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: MutableMap<String, Boolean>,
    availableFonts: List<String>,
    onBibleChange: (String, BibleAppearance) -> Unit,
) {
    // Forwards positionally to the BibleEditPage overload that takes expandedGroups third, the
    // same one the page switch calls by name. The argument order has to match that signature.
    BibleEditPage(bible, previewAppearanceMode, expandedGroups, availableFonts, onBibleChange)
}

@Composable
private fun textStyleColorEditorDelegate(
    label: String,
    textStyle: StyleTextStyle,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    previewTarget: AppearanceStylePreviewTarget,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    blinkTypographyControls: Boolean,
    showUnderlineControl: Boolean,
) {
    // Forwards positionally in TextStyleColorEditor's parameter order. The two trailing Booleans
    // have the same type, so swapping them would still compile but would exchange the blink and
    // underline settings.
    TextStyleColorEditor(
        label,
        textStyle,
        previewAppearanceMode,
        availableFonts,
        previewTarget,
        onTextStyleChange,
        blinkTypographyControls,
        showUnderlineControl,
    )
}

/**
 * Writes bodyTextStyle with the label reported by the study typography editor.
 */
private fun onStudyBodyTextStyleChanged(
    onStudyChange: (String, StudyAppearance) -> Unit,
    study: StudyAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onStudyChange(label, study.copy(bodyTextStyle = updated))
}

/**
 * Rounds to hundredths like the Bible handler, so the study and Bible ratios are stored with the
 * same precision.
 */
private fun onStudyLineSpacingChanged(
    onStudyChange: (String, StudyAppearance) -> Unit,
    lineSpacingLabel: String,
    study: StudyAppearance,
    value: Float,
) {
    onStudyChange(lineSpacingLabel, study.copy(linesSpacingRatio = value.roundedLineSpacingRatio()))
}

/**
 * Two decimals, matching the rounding applied before the value is stored.
 */
private fun studyLineSpacingText(ratio: Float): String {
    return ratio.toFixedDecimals(2)
}

@Composable
private fun StudyEditPageContentSection(
    typographyLabel: String,
    study: StudyAppearance,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    onStudyChange: (String, StudyAppearance) -> Unit,
    lineSpacingLabel: String,
) {
    // A caption row, then the body text-style editor with the same caption, then the line spacing
    // row. All three point at StudyContentTypography, so the preview stays on the same region
    // across the group.
    AppearanceStyleSettingLabel(
        typographyLabel,
        previewTarget = AppearanceStylePreviewTarget.StudyContentTypography,
    )
    // previewTarget and showUnderlineControl are passed by name, so the fifth positional argument
    // is the change handler, which is remembered on onStudyChange and study.
    AppearanceStyleTextStyleEditor(
        typographyLabel,
        study.bodyTextStyle,
        previewAppearanceMode,
        availableFonts,
        remember(onStudyChange, study) {
            { label: String, updated: StyleTextStyle -> onStudyBodyTextStyleChanged(onStudyChange, study, label, updated) }
        },
        showUnderlineControl = false,
        previewTarget = AppearanceStylePreviewTarget.StudyContentTypography,
    )
    // Same 0.5 to 3.0 range and 0.05 step as the Bible line spacing row. The formatter is
    // remembered without keys because it captures nothing.
    AppearanceStyleFloatValueRow(
        lineSpacingLabel,
        study.linesSpacingRatio,
        remember(onStudyChange, lineSpacingLabel, study) {
            { value: Float -> onStudyLineSpacingChanged(onStudyChange, lineSpacingLabel, study, value) }
        },
        step = 0.05f,
        minValue = 0.5f,
        maxValue = 3.0f,
        formatValue = remember { { ratio: Float -> studyLineSpacingText(ratio) } },
        previewTarget = AppearanceStylePreviewTarget.StudyContentTypography,
    )
}

/**
 * Only the flag changes. The stored backgroundColor stays in study, so re-enabling the override
 * brings the earlier colour back.
 */
private fun onStudyBackgroundOverrideChanged(
    onStudyChange: (String, StudyAppearance) -> Unit,
    overrideBackgroundLabel: String,
    study: StudyAppearance,
    checked: Boolean,
) {
    onStudyChange(overrideBackgroundLabel, study.copy(overrideWorkspaceWindowBackground = checked))
}

private fun onStudyBackgroundColorChanged(
    onStudyChange: (String, StudyAppearance) -> Unit,
    backgroundLabel: String,
    study: StudyAppearance,
    updated: DayNightColor,
) {
    onStudyChange(backgroundLabel, study.copy(backgroundColor = updated))
}

@Suppress("LongMethod")
@Composable
private fun StudyEditPageBackgroundSection(
    study: StudyAppearance,
    overrideBackgroundLabel: String,
    backgroundLabel: String,
    previewAppearanceMode: AppearanceMode,
    onStudyChange: (String, StudyAppearance) -> Unit,
) {
    // Remembered on the callback, the caption and study, so a toggle always copies the current
    // study.
    val onBackgroundOverrideCheckChanged =
        remember(onStudyChange, overrideBackgroundLabel, study) {
            { value: Boolean ->
                onStudyBackgroundOverrideChanged(
                    onStudyChange,
                    overrideBackgroundLabel,
                    study,
                    value,
                )
            }
        }
    AppearanceStyleBooleanRow(
        label = overrideBackgroundLabel,
        checked = study.overrideWorkspaceWindowBackground,
        onCheckedChange = onBackgroundOverrideCheckChanged,
        previewTarget = AppearanceStylePreviewTarget.StudyBackgroundOverride,
    )
    // The colour row exists only while the override is on. When it is off, the stored colour is
    // neither shown nor edited.
    if (study.overrideWorkspaceWindowBackground) {
        val onBackgroundColorValueChanged =
            remember(onStudyChange, backgroundLabel, study) {
                { updated: DayNightColor ->
                    onStudyBackgroundColorChanged(
                        onStudyChange,
                        backgroundLabel,
                        study,
                        updated,
                    )
                }
            }
        AppearanceStyleDayNightColorRow(
            label = backgroundLabel,
            color = study.backgroundColor,
            previewAppearanceMode = previewAppearanceMode,
            onColorChange = onBackgroundColorValueChanged,
            previewTarget = AppearanceStylePreviewTarget.StudyBackground,
        )
    }
}

/**
 * Only the foreground flag changes, so foregroundColor is kept for when the override is turned on
 * again.
 */
private fun onStudyForegroundOverrideChanged(
    onStudyChange: (String, StudyAppearance) -> Unit,
    overrideForegroundLabel: String,
    study: StudyAppearance,
    checked: Boolean,
) {
    onStudyChange(
        overrideForegroundLabel,
        study.copy(overrideWorkspaceWindowForeground = checked),
    )
}

private fun onTextColorChanged(
    onStudyChange: (String, StudyAppearance) -> Unit,
    textColorLabel: String,
    study: StudyAppearance,
    updated: DayNightColor,
) {
    onStudyChange(textColorLabel, study.copy(foregroundColor = updated))
}

/**
 * The index comes from the foreground section's repeat(5), so it is between 0 and 4.
 * withHighlightColor maps it to the matching property.
 */
private fun onHighlightColorChanged(
    onStudyChange: (String, StudyAppearance) -> Unit,
    label: String,
    study: StudyAppearance,
    index: Int,
    updated: DayNightColor,
) {
    onStudyChange(label, study.withHighlightColor(index, updated))
}

@Suppress("LongMethod")
@Composable
private fun StudyEditPageForegroundSection(
    study: StudyAppearance,
    overrideForegroundLabel: String,
    textColorLabel: String,
    previewAppearanceMode: AppearanceMode,
    onStudyChange: (String, StudyAppearance) -> Unit,
) {
    val onForegroundOverrideCheckChanged =
        remember(onStudyChange, overrideForegroundLabel, study) {
            { value: Boolean ->
                onStudyForegroundOverrideChanged(
                    onStudyChange,
                    overrideForegroundLabel,
                    study,
                    value,
                )
            }
        }
    AppearanceStyleBooleanRow(
        label = overrideForegroundLabel,
        checked = study.overrideWorkspaceWindowForeground,
        onCheckedChange = onForegroundOverrideCheckChanged,
        previewTarget = AppearanceStylePreviewTarget.StudyForegroundOverride,
    )
    // The text colour row depends on the override. The highlight rows after this block are emitted
    // regardless of the switch.
    if (study.overrideWorkspaceWindowForeground) {
        val onForegroundTextColorChanged =
            remember(onStudyChange, textColorLabel, study) {
                { updated: DayNightColor ->
                    onTextColorChanged(onStudyChange, textColorLabel, study, updated)
                }
            }
        AppearanceStyleDayNightColorRow(
            label = textColorLabel,
            color = study.foregroundColor,
            previewAppearanceMode = previewAppearanceMode,
            onColorChange = onForegroundTextColorChanged,
            previewTarget = AppearanceStylePreviewTarget.StudyForeground,
        )
    }
    // One row per study text highlight color; unset colors fall back to the original palette.
    repeat(5) { index ->
        val color =
            study.textHighlightColorAt(index)
                ?: FenvoVanOriginalHighlightPalette.studyTextHighlightColors[index]
        // Captions number the rows from 1 and double as change labels. The fallback palette is
        // indexed 0 to 4, so it needs at least five entries. Editing a row that shows the fallback
        // stores a real colour through withHighlightColor.
        val label = stringResource(Res.string.appearance_style_edit_color_study_text_color, index + 1)
        // Keys include the caption and the index, so each of the five rows keeps its own handler.
        // The study key rebuilds all of them whenever study changes.
        val onHighlightColorChanged =
            remember(onStudyChange, label, study, index) {
                { updated: DayNightColor ->
                    onHighlightColorChanged(
                        onStudyChange,
                        label,
                        study,
                        index,
                        updated,
                    )
                }
            }
        // The preview target carries the 0-based index, so the row captioned 1 points at
        // StudyTextHighlight(0).
        AppearanceStyleDayNightColorRow(
            label = label,
            color = color,
            previewAppearanceMode = previewAppearanceMode,
            onColorChange = onHighlightColorChanged,
            previewTarget = AppearanceStylePreviewTarget.StudyTextHighlight(index),
        )
    }
}
