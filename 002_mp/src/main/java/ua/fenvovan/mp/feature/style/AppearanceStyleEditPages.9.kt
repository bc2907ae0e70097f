package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_emphasis
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_emphasized_words_of_jesus
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_inserted_word
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_inserted_words_of_jesus
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_note
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_words_of_jesus

// Colour editors of the Bible style page; each change handler is remembered per callback and bible.
@Composable
private fun BibleEditPage(
    bible: BibleAppearance,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<ReaderFontChoice>,
    onBibleChange: (String, BibleAppearance) -> Unit,
) {
    val wordsOfJesusLabel = stringResource(Res.string.appearance_style_edit_color_words_of_jesus)
    val wordsOfJesusStyle = bible.wordsOfJesusTextStyle
    // Keyed on bible as well as the callback because the lambda captures bible. A stale capture
    // would copy an old snapshot and undo changes made to other fields since.
    val onWordsOfJesusChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> wordsOfJesusChange(onBibleChange, bible, label, updated) }
    }
    // Editors are emitted in call order, so this order is their order on the page. Each editor
    // pairs a style read from bible with a handler that writes the same field back. When adding or
    // moving one, keep the property, previewTarget and handler in step.
    TextStyleColorEditor(
        label = wordsOfJesusLabel,
        style = wordsOfJesusStyle,
        appearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.WordsOfJesus,
        onStyleChange = onWordsOfJesusChange,
    )

    val insertedWordsOfJesusLabel = stringResource(Res.string.appearance_style_edit_color_inserted_words_of_jesus)
    val insertedWordsOfJesusStyle = bible.insertedWordsOfJesusTextStyle
    val onInsertedWordsOfJesusChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> insertedWordsOfJesusChange(onBibleChange, bible, label, updated) }
    }
    TextStyleColorEditor(
        label = insertedWordsOfJesusLabel,
        style = insertedWordsOfJesusStyle,
        appearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.InsertedWordsOfJesus,
        onStyleChange = onInsertedWordsOfJesusChange,
    )

    val emphasizedWordsOfJesusLabel = stringResource(Res.string.appearance_style_edit_color_emphasized_words_of_jesus)
    val emphasizedWordsOfJesusStyle = bible.emphasizedWordsOfJesusTextStyle
    val onEmphasizedWordsOfJesusChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> emphasizedWordsOfJesusChange(onBibleChange, bible, label, updated) }
    }
    TextStyleColorEditor(
        label = emphasizedWordsOfJesusLabel,
        style = emphasizedWordsOfJesusStyle,
        appearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.EmphasizedWordsOfJesus,
        onStyleChange = onEmphasizedWordsOfJesusChange,
    )

    val insertedWordLabel = stringResource(Res.string.appearance_style_edit_color_inserted_word)
    val insertedWordStyle = bible.insertedWordTextStyle
    val onInsertedWordChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> insertedWordChange(onBibleChange, bible, label, updated) }
    }
    TextStyleColorEditor(
        label = insertedWordLabel,
        style = insertedWordStyle,
        appearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.InsertedWord,
        onStyleChange = onInsertedWordChange,
    )

    val emphasisLabel = stringResource(Res.string.appearance_style_edit_color_emphasis)
    val emphasisStyle = bible.emphasisTextStyle
    val onEmphasisChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> emphasisChange(onBibleChange, bible, label, updated) }
    }
    TextStyleColorEditor(
        label = emphasisLabel,
        style = emphasisStyle,
        appearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.Emphasis,
        onStyleChange = onEmphasisChange,
    )

    val noteLabel = stringResource(Res.string.appearance_style_edit_color_note)
    val noteStyle = bible.noteTextStyle
    // The same bible key applies here. Without it, a note edit would be built on a snapshot taken
    // before the edits above it.
    val onNoteChange = remember(onBibleChange, bible) {
        { label: String, updated: StyleTextStyle -> noteChange(onBibleChange, bible, label, updated) }
    }
    TextStyleColorEditor(
        label = noteLabel,
        style = noteStyle,
        appearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        previewTarget = AppearanceStylePreviewTarget.Note,
        onStyleChange = onNoteChange,
    )
}

/**
 * Each helper below replaces exactly one text style through copy and keeps every other field from
 * the given bible. For example, a note change leaves all five other styles as they were in that
 * snapshot. So bible must be the latest value, or a sibling edit made in between is lost.
 */
private fun wordsOfJesusChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    // The label forwarded here is whatever the editor hands to the callback, not necessarily the
    // string resolved in BibleEditPage.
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
    onBibleChange(label, bible.copy(footnoteTextStyle = updated))
}

private fun crossReferenceChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(crossReferenceTextStyle = updated))
}

private fun strongNumberChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(strongNumberTextStyle = updated))
}

private fun morphologyChange(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    onBibleChange(label, bible.copy(morphologyTextStyle = updated))
}
