package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.domain.bible.sharing.EnclosingQuotes
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings

@Composable
private fun CustomizeStepTextFormatting(
    settings: VersesSharingSettings,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
) {
    TextFormattingSettingsGroup(settings, onSettingsChanged)
}

@Composable
private fun CustomizeStepBehavior(
    settings: VersesSharingSettings,
    context: VersesSharingDialogContext,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
) {
    BehaviorSettingsGroup(settings, context, onSettingsChanged)
}

/**
 * Each handler here builds a new settings object with one field changed through copy and passes it
 * to onSettingsChanged. The settings argument itself is not modified, so the caller must store the
 * result for the change to take effect.
 */
private fun onReferenceIncludeReferenceChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeReference = value))
}

private fun onReferenceIncludeModuleNameChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeModuleName = value))
}

private fun onReferenceIncludeVersionNameChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeVersionName = value))
}

/**
 * The abbreviation string is stored exactly as given. An empty or blank value is not checked here.
 */
private fun onReferenceModuleAbbreviationChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: String) {
    onSettingsChanged(settings.copy(moduleAbbreviation = value))
}

private fun onReferenceIncludeDateChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeDate = value))
}

private fun onReferenceIncludeBookNameChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeBookName = value))
}

private fun onContentIncludeVerseTextChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeVerseText = value))
}

private fun onContentWrapInQuotesChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(wrapInQuotes = value))
}

private fun onContentIncludeLinkChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeLink = value))
}

private fun onTextIncludeFootnotesChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeFootnotes = value))
}

/**
 * The chosen EnclosingQuotes value replaces the old one whole. wrapInQuotes is a separate field
 * and is left unchanged.
 */
private fun onTextEnclosingQuotesChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: EnclosingQuotes) {
    onSettingsChanged(settings.copy(enclosingQuotes = value))
}

private fun onTextMarkNestedVersesChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(markNestedVerses = value))
}

private fun onVerseNumbersUseSpacesChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(useSpaces = value))
}

private fun onVerseNumbersKeepLineBreaksChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(keepLineBreaks = value))
}

// Unchecking clears the position only when it is the one currently selected.
private fun onVerseNumbersSubscriptChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, checked: Boolean) {
    // The field holds three states: null means neither position, false means subscript, true means
    // superscript. Because one value holds both, checking subscript replaces superscript: true
    // becomes false.
    onSettingsChanged(
        settings.copy(
            verseNumbersSubscriptIfFalseSuperscriptIfTrue =
                if (checked) false
                else if (settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue == false) null
                else settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue,
        ),
    )
}

/**
 * Mirrors the subscript handler. Checking sets true. Unchecking turns true into null but leaves
 * false as it is, so unchecking superscript while subscript is selected keeps subscript. Example:
 * false stays false, and true becomes null.
 */
private fun onVerseNumbersSuperscriptChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, checked: Boolean) {
    onSettingsChanged(
        settings.copy(
            verseNumbersSubscriptIfFalseSuperscriptIfTrue =
                if (checked) true
                else if (settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue == true) null
                else settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue,
        ),
    )
}

private fun onBehaviorOpenInNewWindowChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(openInNewWindow = value))
}

private fun onBehaviorCopyToClipboardChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(copyToClipboard = value))
}

private fun onBehaviorShareAsImageChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(shareAsImage = value))
}

@Composable
private fun moduleAbbreviationLabel(value: String): String {
    return value
}

/**
 * The sample text comes entirely from EnclosingQuotes.sample applied to the given phrase.
 */
@Composable
private fun enclosingQuotesSample(samplePhrase: String, value: EnclosingQuotes): String {
    return value.sample(samplePhrase)
}
