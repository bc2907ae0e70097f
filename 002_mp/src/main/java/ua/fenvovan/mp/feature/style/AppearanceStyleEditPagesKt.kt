/*
 * Builds the Bible part of the appearance style editor as a vertical run of collapsible groups,
 * each showing a different editor for the same BibleAppearance. The function resolves all
 * localized labels first, then emits each group with its own key in the caller-owned
 * expandedGroups map. Each group's expanded flag is read from that map, and its toggle writes back
 * to it. Every nested editor receives the current bible value, the preview mode and onBibleChange,
 * so edits flow back to the caller through that one callback.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_override_workspace_window_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_bible_window_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_selected_text
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_activated_hyperlink
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_spacing_line
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_space_before_verse
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_space_before_paragraph
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_space_before_book_title
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_space_before_chapter_title
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_space_before_subheading
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_first_line_indent
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_indent
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_interlinear_vertical_space
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_interlinear_horizontal_space
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_bible_group_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_bible_group_verse_text
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_bible_group_verse_special_text
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_bible_group_ancillary_links
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_bible_group_interlinear
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_bible_group_annotation_info
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_bible_group_titles
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_number_of_colors
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_bible_group_highlights
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_bible_group_underlining

// Bible section of the appearance style editor: collapsible groups for background, verse text,
// special verse text, markers, interlinear, annotation info, titles, highlights and underlining.
@Composable
@Suppress("LongParameterList", "LongMethod")
internal fun BibleEditPage(
    bible: BibleAppearance,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: MutableMap<String, Boolean>,
    availableFonts: List<String>,
    onBibleChange: (String, BibleAppearance) -> Unit
) {
    // Labels are resolved once here in the composable scope and passed down as plain strings, so
    // the nested editors receive ready text instead of resource ids.
    val overrideLabel = stringResource(Res.string.appearance_style_edit_override_workspace_window_background)
    val backgroundLabel = stringResource(Res.string.appearance_style_edit_color_bible_window_background)
    val selectedTextLabel = stringResource(Res.string.appearance_style_edit_color_selected_text)
    val activatedHyperlinkLabel = stringResource(Res.string.appearance_style_edit_color_activated_hyperlink)
    val lineSpacingLabel = stringResource(Res.string.appearance_style_edit_spacing_line)
    val spaceBeforeVerseLabel = stringResource(Res.string.appearance_style_edit_space_before_verse)
    val spaceBeforeParagraphLabel = stringResource(Res.string.appearance_style_edit_space_before_paragraph)
    val spaceBeforeBookTitleLabel = stringResource(Res.string.appearance_style_edit_space_before_book_title)
    val spaceBeforeChapterTitleLabel = stringResource(Res.string.appearance_style_edit_space_before_chapter_title)
    val spaceBeforeSubheadingLabel = stringResource(Res.string.appearance_style_edit_space_before_subheading)
    val firstLineIndentLabel = stringResource(Res.string.appearance_style_edit_first_line_indent)
    val indentLabel = stringResource(Res.string.appearance_style_edit_indent)
    val interlinearVerticalSpaceLabel = stringResource(Res.string.appearance_style_edit_interlinear_vertical_space)
    val interlinearHorizontalSpaceLabel = stringResource(Res.string.appearance_style_edit_interlinear_horizontal_space)
    // Groups in UI order; each toggle flips its key in expandedGroups (missing key means collapsed).
    val backgroundKey = "bible_background"
    // Comparing with true treats both a missing key and a stored false as collapsed, so the map
    // starts empty and the caller needs no defaults.
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_background),
        expanded = (expandedGroups[backgroundKey] == true),
        onToggle = remember(expandedGroups) {
            {
                // Worked case: on the first tap the lookup gives null, null == true is false, and
                // the negation stores true. On the next tap true == true gives true, and the
                // negation stores false.
                expandedGroups[backgroundKey] = (!(expandedGroups[backgroundKey] == true))
                // Ends the lambda with Unit, so its value is Unit no matter what the assignment
                // above produces.
                Unit
            }
        }
    ) {
        // The background editor takes the override and background labels plus the callback; this
        // bibleEditPageContent call has a different argument list from the one in the verse text
        // group, so the two resolve to different overloads.
        bibleEditPageContent(bible, overrideLabel, backgroundLabel, previewAppearanceMode, onBibleChange)
    }

    // The caller owns expandedGroups, so renaming any of these key strings loses whatever state
    // was kept under the old key, and that group shows as collapsed again.
    val verseTextKey = "bible_verse_text"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_verse_text),
        expanded = (expandedGroups[verseTextKey] == true),
        onToggle = remember(expandedGroups) {
            {
                expandedGroups[verseTextKey] = (!(expandedGroups[verseTextKey] == true))
                Unit
            }
        }
    ) {
        // The verse text group passes all six spacing and indent labels. Their order must match
        // the parameter order of the bibleEditPageContent overload, because they are all Strings
        // and a swap would still compile.
        bibleEditPageContent(
            bible, previewAppearanceMode, availableFonts, onBibleChange, lineSpacingLabel, spaceBeforeSubheadingLabel,
            spaceBeforeVerseLabel, spaceBeforeParagraphLabel, firstLineIndentLabel, indentLabel
        )
    }

    val verseSpecialTextKey = "bible_verse_special_text"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_verse_special_text),
        expanded = (expandedGroups[verseSpecialTextKey] == true),
        onToggle = remember(expandedGroups) {
            {
                expandedGroups[verseSpecialTextKey] = (!(expandedGroups[verseSpecialTextKey] == true))
                Unit
            }
        }
    ) {
        // Four arguments cannot match this five-parameter function, so the call resolves to
        // another BibleEditPage overload rather than recursing into this page.
        BibleEditPage(bible, previewAppearanceMode, availableFonts, onBibleChange)
    }

    val markersKey = "bible_markers"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_ancillary_links),
        expanded = (expandedGroups[markersKey] == true),
        onToggle = remember(expandedGroups) {
            {
                expandedGroups[markersKey] = (!(expandedGroups[markersKey] == true))
                Unit
            }
        }
    ) {
        // This call also resolves to a different overload: it passes availableFonts before
        // previewAppearanceMode, which is the reverse of the call in the special text group.
        BibleEditPage(bible, availableFonts, previewAppearanceMode, onBibleChange)
    }

    val interlinearKey = "bible_interlinear"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_interlinear),
        expanded = (expandedGroups[interlinearKey] == true),
        onToggle = remember(expandedGroups) {
            {
                expandedGroups[interlinearKey] = (!(expandedGroups[interlinearKey] == true))
                Unit
            }
        }
    ) {
        // The two interlinear spacing labels are both Strings, so the vertical label must stay
        // before the horizontal one to match the callee's parameter order.
        BibleEditPageCategoryInterlinear(
            bible, previewAppearanceMode, availableFonts, onBibleChange, interlinearVerticalSpaceLabel,
            interlinearHorizontalSpaceLabel
        )
    }

    val annotationInfoKey = "bible_annotation_info"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_annotation_info),
        expanded = (expandedGroups[annotationInfoKey] == true),
        onToggle = remember(expandedGroups) {
            {
                expandedGroups[annotationInfoKey] = (!(expandedGroups[annotationInfoKey] == true))
                Unit
            }
        }
    ) {
        // The annotation info editor gets the fonts list together with the colors, so it can offer
        // font choices as well as color choices.
        BibleAnnotationColorEditors(bible, previewAppearanceMode, availableFonts, onBibleChange)
    }

    val titlesKey = "bible_titles"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_titles),
        expanded = (expandedGroups[titlesKey] == true),
        onToggle = remember(expandedGroups) {
            {
                expandedGroups[titlesKey] = (!(expandedGroups[titlesKey] == true))
                Unit
            }
        }
    ) {
        // The titles group uses a six-argument BibleEditPage overload, which takes the book title
        // and chapter title spacing labels after the callback.
        BibleEditPage(
            bible, availableFonts, previewAppearanceMode, onBibleChange, spaceBeforeBookTitleLabel,
            spaceBeforeChapterTitleLabel
        )
    }

    // This label is resolved once and shared by the highlights group and the underlining group
    // below, so both show the same count caption.
    val numberOfColorsLabel = stringResource(Res.string.appearance_style_edit_number_of_colors)
    val highlightsKey = "bible_highlights"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_highlights),
        expanded = (expandedGroups[highlightsKey] == true),
        onToggle = remember(expandedGroups) {
            {
                expandedGroups[highlightsKey] = (!(expandedGroups[highlightsKey] == true))
                Unit
            }
        }
    ) {
        // The highlights editor receives the selected text and activated hyperlink labels along
        // with the count label, so these color settings appear in this group instead of the
        // background group.
        bibleEditPageHighlights(
            bible, selectedTextLabel, previewAppearanceMode, onBibleChange, activatedHyperlinkLabel, numberOfColorsLabel
        )
    }

    val underliningKey = "bible_underlining"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_underlining),
        expanded = (expandedGroups[underliningKey] == true),
        onToggle = remember(expandedGroups) {
            {
                expandedGroups[underliningKey] = (!(expandedGroups[underliningKey] == true))
                Unit
            }
        }
    ) {
        // The underlining group comes last and receives no fonts list. Its argument order also
        // differs from the highlights call, with onBibleChange placed second and the preview mode
        // placed last.
        bibleEditPageUnderlining(bible, onBibleChange, numberOfColorsLabel, previewAppearanceMode)
    }
}
