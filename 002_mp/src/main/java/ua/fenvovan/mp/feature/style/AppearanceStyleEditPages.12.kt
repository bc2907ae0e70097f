package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_annotation_category
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_annotation_comment
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_annotation_comment_link

/**
 * Replaces only annotationCommentLinkTextStyle; every other field comes from the bible passed in,
 * and the label is forwarded unchanged.
 */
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
private fun BibleAnnotationColorEditors(
    bible: BibleAppearance,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    onBibleChange: (String, BibleAppearance) -> Unit
) {
    // The callbacks are remembered with onBibleChange and bible as keys, so each one captures the
    // current bible. Without the bible key, an edit would copy a stale snapshot and undo earlier
    // changes.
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
    // Keyed the same way as above; each editor writes only its own text style field.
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

/**
 * Each helper hands onBibleChange one BibleAppearance copy per edit, together with the editor's
 * label.
 */
private fun onBookTitleTextStyleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle
) {
    onBibleChange(label, bible.copy(bookTitleTextStyle = updated))
}

/**
 * Unlike the text style helpers, the label comes before bible here. The value is stored as given,
 * with no range check.
 */
private fun onSpaceBeforeBookTitleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeBookTitleLabel: String,
    bible: BibleAppearance,
    value: Float
) {
    onBibleChange(spaceBeforeBookTitleLabel, bible.copy(spaceBeforeBookTitle = value))
}

private fun onChapterTitleTextStyleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle
) {
    onBibleChange(label, bible.copy(chapterTitleTextStyle = updated))
}

/**
 * Same argument order as onSpaceBeforeBookTitleChange, and the value is stored unclamped.
 */
private fun onSpaceBeforeChapterTitleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeChapterTitleLabel: String,
    bible: BibleAppearance,
    value: Float
) {
    onBibleChange(spaceBeforeChapterTitleLabel, bible.copy(spaceBeforeChapterTitle = value))
}

private fun onVerseNumberTextStyleChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle
) {
    onBibleChange(label, bible.copy(verseNumberTextStyle = updated))
}
