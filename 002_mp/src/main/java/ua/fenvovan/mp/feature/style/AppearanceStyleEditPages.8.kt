package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_verse_number
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_verse_text

/**
 * Every control reports the label of the edited field, together with a full copy of bible, through
 * onBibleChange.
 */
@Composable
private fun bibleEditPageContent(
    bible: BibleAppearance,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<StyleFontFamilyOption>,
    onBibleChange: (String, BibleAppearance) -> Unit,
    lineSpacingLabel: String,
    spaceBeforeSubheadingLabel: String,
    spaceBeforeVerseLabel: String,
    spaceBeforeParagraphLabel: String,
    firstLineIndentLabel: String,
    indentLabel: String,
) {
    // Verse text is edited here with showFontColorControls set to false, whereas the verse number
    // editor below leaves that parameter at its default.
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_verse_text),
        style = bible.verseTextStyle,
        previewMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.VerseText,
        onStyleChanged = { label, updated -> bibleVerseTextChanged(onBibleChange, bible, label, updated) },
        showFontColorControls = false,
    )
    // A ratio, not dp, so it uses a finer step and its own formatter. From 0.5 to 3.0 in 0.05
    // steps gives 51 values, and one tap moves 1.0 to 1.05.
    AppearanceStyleFloatValueRow(
        label = lineSpacingLabel,
        value = bible.linesSpacingRatio,
        onValueChanged = { v -> bibleLineSpacingChanged(onBibleChange, lineSpacingLabel, bible, v) },
        step = 0.05f,
        min = 0.5f,
        max = 3.0f,
        formatValue = ::formatLineSpacingRatio,
        previewTarget = AppearanceStylePreviewTarget.LineSpacing,
    )
    // The spacing and indent rows share one range of 0 to 48 dp in 0.5 steps, which gives 97
    // values each. A change to one range should be made to all of them.
    AppearanceStyleFloatValueRow(
        label = spaceBeforeSubheadingLabel,
        value = bible.spaceBeforeSubheadingDp,
        onValueChanged = { v ->
            bibleSpaceBeforeSubheadingChanged(onBibleChange, spaceBeforeSubheadingLabel, bible, v)
        },
        step = 0.5f,
        min = 0f,
        max = 48f,
        previewTarget = AppearanceStylePreviewTarget.SpaceBeforeSubheading,
    )
    AppearanceStyleFloatValueRow(
        label = spaceBeforeVerseLabel,
        value = bible.spaceBeforeVerseDp,
        onValueChanged = { v ->
            bibleSpaceBeforeVerseChanged(onBibleChange, spaceBeforeVerseLabel, bible, v)
        },
        step = 0.5f,
        min = 0f,
        max = 48f,
        previewTarget = AppearanceStylePreviewTarget.SpaceBeforeVerse,
    )
    AppearanceStyleFloatValueRow(
        label = spaceBeforeParagraphLabel,
        value = bible.spaceBeforeParagraphDp,
        onValueChanged = { v ->
            bibleSpaceBeforeParagraphChanged(onBibleChange, spaceBeforeParagraphLabel, bible, v)
        },
        step = 0.5f,
        min = 0f,
        max = 48f,
        previewTarget = AppearanceStylePreviewTarget.SpaceBeforeParagraph,
    )
    AppearanceStyleFloatValueRow(
        label = firstLineIndentLabel,
        value = bible.firstLineIndentDp,
        onValueChanged = { v ->
            bibleFirstLineIndentChanged(onBibleChange, firstLineIndentLabel, bible, v)
        },
        step = 0.5f,
        min = 0f,
        max = 48f,
        previewTarget = AppearanceStylePreviewTarget.FirstLineIndent,
    )
    AppearanceStyleFloatValueRow(
        label = indentLabel,
        value = bible.horizontalIndentsDp,
        onValueChanged = { v ->
            bibleIndentChanged(onBibleChange, indentLabel, bible, v)
        },
        step = 0.5f,
        min = 0f,
        max = 48f,
        previewTarget = AppearanceStylePreviewTarget.HorizontalIndent,
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_verse_number),
        style = bible.verseNumberTextStyle,
        previewMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.VerseNumber,
        onStyleChanged = { label, updated ->
            bibleVerseNumberStyleChanged(onBibleChange, bible, label, updated)
        },
    )
}

/**
 * Copies the snapshot passed in with only one style replaced, so every other field comes from that
 * snapshot. If it is stale, earlier edits are overwritten when onBibleChange receives the copy.
 */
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
    onBibleChange(label, bible.copy(titleTextStyle = updated))
}

private fun bibleHeadingStyleChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(headingTextStyle = updated))
}

private fun bibleFootnoteStyleChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(footnoteTextStyle = updated))
}
