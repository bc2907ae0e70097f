/*
 * Turns one edited value from the verses sharing settings into a whole new VersesSharingSettings
 * and hands it back through a callback. Each function has the same shape. It takes the callback,
 * the current settings snapshot and the new value, builds a copy of the snapshot with exactly one
 * field replaced, and calls the callback once with that copy. Nothing is stored between calls, so
 * the caller owns the current settings and must pass the latest snapshot each time. The name
 * prefixes (Reference, Content, Text, VerseNumbers, Behavior) only group the handlers; they all
 * work the same way.
 */
package ua.fenvovan.mp.feature.bible.sharing
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.interfaceTextFieldColors
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_group_behavior
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_group_content
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_group_reference
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_group_text_formatting
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_group_verse_numbers
import androidx.compose.foundation.selection.selectableGroup
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_module_abbrev_at_beginning
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_module_abbrev_in_parentheses
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_module_abbreviation
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_reference_separate_line
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_simplify_reference
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_allow_ellipsis
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_ancillary_info
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_ancillary_info_ancillary
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_empty_line_after_heading
import androidx.compose.runtime.remember
import ua.fenvovan.mp.domain.bible.sharing.EnclosingQuotes
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_enclose_quotes
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_replace_non_ascii
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_replace_non_ascii_ancillary
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_new_line_per_verse
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_subscript_numbers
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_superscript_numbers
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_verse_numbers
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_auto_copy
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_cancel_individual_words
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_preserve_list_order
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_preserve_list_order_ancillary
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.AnnotatedString
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.interface_combo_module_label
import ua.fenvovan.mp.shared.generated.resources.interface_combo_quotes_label
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_enclosing_quotes_label
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_quotes_phrase
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_module_without_abbrev
import androidx.compose.foundation.layout.PaddingValues
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.ui.control.CollapsibleGroupHeaderRow
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_full_at_beginning
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_full_at_end
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_no_reference
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_only
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_short_at_beginning
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_short_at_end

// Losing versions of the settings change handlers, written against VersesSharingSettings fields
// of another version (includeReference, wrapInQuotes, openInNewWindow, ...); nothing calls them.

private fun onReferenceIncludeReferenceChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    // The callback receives a new copy and settings itself is left as it was. If two changes are
    // built from the same stale snapshot, the second copy still holds the first field's old value,
    // so delivering it undoes the first change.
    onSettingsChanged(settings.copy(includeReference = value))
}

private fun onReferenceIncludeModuleNameChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    // The new value is not compared with the current one. Passing true when includeModuleName is
    // already true still calls onSettingsChanged, with a copy equal to settings.
    onSettingsChanged(settings.copy(includeModuleName = value))
}

/**
 * Only includeVersionName changes. For example, passing false turns it off while includeModuleName
 * keeps whatever value settings held.
 */
private fun onReferenceIncludeVersionNameChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeVersionName = value))
}

/**
 * This is the only handler that takes a String. The value is stored exactly as given, with no
 * trimming or validation, so an empty or whitespace-only string reaches the callback unchanged.
 */
private fun onReferenceModuleAbbreviationChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: String) {
    onSettingsChanged(settings.copy(moduleAbbreviation = value))
}

/**
 * Only the includeDate flag is recorded. No date is computed or stored here.
 */
private fun onReferenceIncludeDateChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeDate = value))
}

/**
 * includeBookName is set on its own. Turning it off does not clear or adjust any of the other
 * reference flags carried in the copy.
 */
private fun onReferenceIncludeBookNameChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeBookName = value))
}

/**
 * No rule linking includeVerseText to wrapInQuotes or includeLink is enforced here. Any
 * combination of these flags can be produced by calling the handlers in turn.
 */
private fun onContentIncludeVerseTextChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeVerseText = value))
}

/**
 * wrapInQuotes is stored as a plain Boolean. No quote style is chosen or applied by this function.
 */
private fun onContentWrapInQuotesChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(wrapInQuotes = value))
}

/**
 * The result differs from settings only in includeLink; every other field, reference and text
 * flags included, is carried over.
 */
private fun onContentIncludeLinkChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeLink = value))
}

/**
 * The new includeFootnotes value becomes part of the snapshot the caller gets back. Later handlers
 * only keep it if they are passed that newer snapshot.
 */
private fun onTextIncludeFootnotesChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(includeFootnotes = value))
}

/**
 * markNestedVerses is replaced in the copy without regard to includeVerseText. Setting it to true
 * while verse text is off still yields that state.
 */
private fun onTextMarkNestedVersesChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(markNestedVerses = value))
}

/**
 * Despite the VerseNumbers prefix, only useSpaces is touched. No verse-number display flag is
 * changed along with it.
 */
private fun onVerseNumbersUseSpacesChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(useSpaces = value))
}

/**
 * keepLineBreaks is replaced alone. The handler does not reformat any text; it only records the
 * choice.
 */
private fun onVerseNumbersKeepLineBreaksChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(keepLineBreaks = value))
}

/**
 * Setting openInNewWindow does not open anything. The effect depends entirely on what the callback
 * does with the returned copy.
 */
private fun onBehaviorOpenInNewWindowChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(openInNewWindow = value))
}

/**
 * copyToClipboard is recorded as a flag only. The clipboard is not accessed here.
 */
private fun onBehaviorCopyToClipboardChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(copyToClipboard = value))
}

/**
 * Nothing is rendered here; only shareAsImage changes. There is no try block, so any exception
 * thrown by onSettingsChanged propagates straight to the caller of this handler.
 */
private fun onBehaviorShareAsImageChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: Boolean) {
    onSettingsChanged(settings.copy(shareAsImage = value))
}
