package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_cross_reference
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_footnote_and_commentary_link
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_remark_marker
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_strong_number

// Colour editors for the Bible's remark marker, footnote/commentary link, Strong number and
// cross-reference text styles; each change is applied to a copy of the Bible appearance.
@Composable
private fun BibleEditPage(
    bible: BibleAppearance,
    availableFonts: List<String>,
    previewAppearanceMode: AppearanceMode,
    onBibleChange: (String, BibleAppearance) -> Unit,
) {
    // The callback is remembered with bible as a key so that it is rebuilt whenever the appearance
    // changes. A lambda kept from an earlier bible would copy stale values and undo edits already
    // made to the other three styles. Keying on onBibleChange likewise keeps the latest handler.
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_remark_marker),
        textStyle = bible.remarkMarkerTextStyle,
        appearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.RemarkMarker,
        onValueChange = remember(onBibleChange, bible) { { label: String, updated: StyleTextStyle -> onBibleChange(label, bible.copy(remarkMarkerTextStyle = updated)) } },
        embedded = true,
    )
    // Only footnoteAndCommentaryLinkTextStyle is replaced here; every other field is taken from
    // the current bible.
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_footnote_and_commentary_link),
        textStyle = bible.footnoteAndCommentaryLinkTextStyle,
        appearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.FootnoteAndCommentaryLink,
        onValueChange = remember(onBibleChange, bible) { { label: String, updated: StyleTextStyle -> onBibleChange(label, bible.copy(footnoteAndCommentaryLinkTextStyle = updated)) } },
        embedded = true,
    )
    // The label reported by the editor is passed on unchanged with the copied appearance.
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_strong_number),
        textStyle = bible.strongNumbersTextStyle,
        appearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.StrongNumber,
        onValueChange = remember(onBibleChange, bible) { { label: String, updated: StyleTextStyle -> onBibleChange(label, bible.copy(strongNumbersTextStyle = updated)) } },
        embedded = true,
    )
    // The field name is plural (crossReferencesTextStyle), while the preview target is
    // CrossReference.
    TextStyleColorEditor(
        label = stringResource(Res.string.appearance_style_edit_color_cross_reference),
        textStyle = bible.crossReferencesTextStyle,
        appearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.CrossReference,
        onValueChange = remember(onBibleChange, bible) { { label: String, updated: StyleTextStyle -> onBibleChange(label, bible.copy(crossReferencesTextStyle = updated)) } },
        embedded = true,
    )
}
