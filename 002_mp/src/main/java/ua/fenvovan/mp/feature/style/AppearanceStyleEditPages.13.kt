package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_book_title
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_chapter_title
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_subheading

// Bible edit page and the update handlers for its colour, spacing and count controls.
@Composable
private fun BibleEditPage(
    bible: BibleAppearance,
    availableFonts: List<AppearancePreviewFont>,
    previewAppearanceMode: AppearanceMode,
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeBookTitleLabel: String,
    spaceBeforeChapterTitleLabel: String,
) {
// The editor supplies its own label, which is forwarded unchanged. Only the book title style is
// replaced in the copy; all other fields come from this bible.
TextStyleColorEditor(label = stringResource(Res.string.appearance_style_edit_color_book_title), textStyle = bible.bookTitleTextStyle, previewAppearanceMode = previewAppearanceMode, availableFonts = availableFonts, previewTarget = AppearanceStylePreviewTarget.BookTitle, onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(bookTitleTextStyle = updated)) })
// The spacing is limited to 0–48 dp and defaults to 0.5. The row's own label is passed on so the
// caller can tell which control changed.
AppearanceStyleFloatValueRow(label = spaceBeforeBookTitleLabel, value = bible.spaceBeforeBookTitleDp, onValueChange = { value -> onBibleChange(spaceBeforeBookTitleLabel, bible.copy(spaceBeforeBookTitleDp = value)) }, defaultValue = 0.5f, minValue = 0f, maxValue = 48f, previewTarget = AppearanceStylePreviewTarget.SpaceBeforeBookTitle)
TextStyleColorEditor(label = stringResource(Res.string.appearance_style_edit_color_chapter_title), textStyle = bible.chapterTitleTextStyle, previewAppearanceMode = previewAppearanceMode, availableFonts = availableFonts, previewTarget = AppearanceStylePreviewTarget.ChapterTitle, onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(chapterTitleTextStyle = updated)) })
AppearanceStyleFloatValueRow(label = spaceBeforeChapterTitleLabel, value = bible.spaceBeforeChapterTitleDp, onValueChange = { value -> onBibleChange(spaceBeforeChapterTitleLabel, bible.copy(spaceBeforeChapterTitleDp = value)) }, defaultValue = 0.5f, minValue = 0f, maxValue = 48f, previewTarget = AppearanceStylePreviewTarget.SpaceBeforeChapterTitle)
TextStyleColorEditor(label = stringResource(Res.string.appearance_style_edit_color_subheading), textStyle = bible.subheadingTextStyle, previewAppearanceMode = previewAppearanceMode, availableFonts = availableFonts, previewTarget = AppearanceStylePreviewTarget.Subheading, onTextStyleChange = { label, updated -> onBibleChange(label, bible.copy(subheadingTextStyle = updated)) })
}

/**
 * Each handler builds its copy from the bible it receives, so it must be given the latest value.
 */
private fun selectedTextColorChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    selectedTextLabel: String,
    bible: BibleAppearance,
    updated: DayNightColor,
) {
onBibleChange(selectedTextLabel, bible.copy(selectedTextColor = updated))
}

private fun activatedHyperlinkColorChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    activatedHyperlinkLabel: String,
    bible: BibleAppearance,
    updated: DayNightColor,
) {
onBibleChange(activatedHyperlinkLabel, bible.copy(activatedHyperlinkColor = updated))
}

private fun readingPlanItemBarColorChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    readingPlanItemBarLabel: String,
    bible: BibleAppearance,
    updated: DayNightColor,
) {
onBibleChange(readingPlanItemBarLabel, bible.copy(readingPlanItemBarColor = updated))
}

private fun numberOfColorsChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    numberOfColorsLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
// The slider value is truncated toward zero before use, so 3.9 requests a count of 3; this matches
// what numberOfColorsLabel shows.
onBibleChange(numberOfColorsLabel, bible.copy(annotationCategoryColors = withCount(bible.annotationCategoryColors, value.toInt(), 99)))
}

/**
 * Truncates the same way numberOfColorsChanged does, so the label shows the count that will
 * actually be applied.
 */
private fun numberOfColorsLabel(it: Float): String = it.toInt().toString()
private fun annotationCategoryColorChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    label: String,
    bible: BibleAppearance,
    index: Int,
    updated: DayNightColor,
) {
// A copy is edited so the list inside the current bible is left unchanged. The index must be below
// the current colour count, or set throws IndexOutOfBoundsException.
val colors = bible.annotationCategoryColors.toMutableList().also { it[index] = updated }
onBibleChange(label, bible.copy(annotationCategoryColors = colors))
}
