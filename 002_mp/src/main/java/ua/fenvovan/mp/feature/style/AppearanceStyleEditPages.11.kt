package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_explanation
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_lexeme
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_morphology
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_pronunciation
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_short_definition
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_strong_number
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_transliteration

// Interlinear row styles and spacing controls of the Bible edit page.
@Composable
private fun BibleEditPageCategoryInterlinear(
    bible: BibleAppearance,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<FontChoice>,
    onBibleChange: (String, BibleAppearance) -> Unit,
    interlinearVerticalSpaceLabel: String,
    interlinearHorizontalSpaceLabel: String,
) {
    // Each onChange copies the bible value given to this composition and replaces only its own
    // field, so every other field comes from that value. The label reported is the one the editor
    // passes back. previewTarget is null for every interlinear row.
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_explanation),
        value = bible.interlinearExplanationTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onChange = { label, updated -> onBibleChange(label, bible.copy(interlinearExplanationTextStyle = updated)) },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_lexeme),
        value = bible.interlinearLexemeTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onChange = { label, updated -> onBibleChange(label, bible.copy(interlinearLexemeTextStyle = updated)) },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_transliteration),
        value = bible.interlinearTransliterationTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onChange = { label, updated -> onBibleChange(label, bible.copy(interlinearTransliterationTextStyle = updated)) },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_pronunciation),
        value = bible.interlinearPronunciationTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onChange = { label, updated -> onBibleChange(label, bible.copy(interlinearPronunciationTextStyle = updated)) },
    )
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_short_definition),
        value = bible.interlinearShortDefinitionTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        onChange = { label, updated -> onBibleChange(label, bible.copy(interlinearShortDefinitionTextStyle = updated)) },
    )
    // Strong numbers and the morphology row below pass defaultIsSuperscript = true; the five rows
    // above leave it unset, so their default differs from these two.
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_strong_number),
        value = bible.interlinearStrongNumberTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        defaultIsSuperscript = true,
        onChange = { label, updated -> onBibleChange(label, bible.copy(interlinearStrongNumberTextStyle = updated)) },
    )
    // Defaults to superscript, like the Strong number row.
    TextStyleColorEditor(
        label = stringResource(Res.string.interlinear_row_morphology),
        value = bible.interlinearMorphologyTextStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = null,
        defaultIsSuperscript = true,
        onChange = { label, updated -> onBibleChange(label, bible.copy(interlinearMorphologyTextStyle = updated)) },
    )

    // Interlinear spacing, in dp.
    AppearanceStyleFloatValueRow(
        label = interlinearVerticalSpaceLabel,
        value = bible.interlinearVerticalSpaceDp,
        onChange = { value -> onBibleChange(interlinearVerticalSpaceLabel, bible.copy(interlinearVerticalSpaceDp = value)) },
        minimum = 0f,
        maximum = 48f,
        step = 0.5f,
    )

    // Same bounds as the vertical spacing: 0 to 48 dp in 0.5 dp steps, which gives 97 selectable
    // values (48 / 0.5 + 1). Unlike the style editors, these rows report their own label parameter
    // with each change.
    AppearanceStyleFloatValueRow(
        label = interlinearHorizontalSpaceLabel,
        value = bible.interlinearHorizontalSpaceDp,
        onChange = { value -> onBibleChange(interlinearHorizontalSpaceLabel, bible.copy(interlinearHorizontalSpaceDp = value)) },
        minimum = 0f,
        maximum = 48f,
        step = 0.5f,
    )
}
