/*
 * Builds the customize step of the verse-sharing dialog: a set-name field followed by five
 * collapsible groups, each editing part of one immutable VersesSharingSettings value. State is
 * hoisted. The caller passes in the current settings and the set of expanded groups. Every control
 * reports a change by passing a full copy of the settings, or a new expanded set, back through a
 * callback, so nothing on screen changes until the caller feeds the new value back in. Options
 * that refine another setting are composed only while that setting is on. Nested rows and the
 * module dropdown share a 24 dp start indent to show that dependency.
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

// Group contents shown by the customize step when the matching group is expanded.

@Composable
fun VersesSharingCustomizeStep(
    settings: VersesSharingSettings,
    setName: String,
    canRename: Boolean,
    context: VersesSharingDialogContext,
    expandedGroups: Set<VersesSharingSettingsGroup>,
    moduleAbbreviationOptions: List<String>,
    onExpandedGroupsChanged: (Set<VersesSharingSettingsGroup>) -> Unit,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
    onSetNameChanged: (String) -> Unit,
) {
    // Stacks the name field and the groups with the dialog's horizontal padding and section
    // spacing. The groups always appear in this fixed order. Each group's expanded state is
    // separate, so several can be open at once.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = dialogHorizontalPadding(),
            ),
        verticalArrangement = Arrangement.spacedBy(
            UiDimensions.dialogSectionSpacing,
        ),
        horizontalAlignment = Alignment.Start,
    ) {
        // When renaming is allowed, the field shows and edits settings.setName. Otherwise it shows
        // the setName parameter and is disabled, so the user can type into it, and reach
        // onSetNameChanged, only while canRename is true.
        OutlinedTextField(
            value = if (canRename) settings.setName else setName,
            onValueChange = onSetNameChanged,
            modifier = Modifier
                .fillMaxWidth()
                .trackSoftwareKeyboardFocus(),
            enabled = canRename,
            label = { Text(text = "Set name") },
            singleLine = true,
            colors = interfaceTextFieldColors(),
        )

        // Each group follows the same pattern. Expanded is the membership of its enum entry in
        // expandedGroups, and a header tap reports a new set built by toggleExpandedGroup; the
        // passed set is not mutated. The content lambda is only composed while expanded, so a
        // collapsed group builds none of its controls.
        VersesSharingCollapsibleGroup(
            title = stringResource(Res.string.verses_sharing_group_reference),
            expanded = VersesSharingSettingsGroup.REFERENCE in expandedGroups,
            onToggle = {
                onExpandedGroupsChanged(toggleExpandedGroup(expandedGroups, VersesSharingSettingsGroup.REFERENCE))
            },
        ) {
            // The reference group is the only one that needs the list of module abbreviations.
            ReferenceSettingsGroup(
                settings = settings,
                moduleAbbreviationOptions = moduleAbbreviationOptions,
                onSettingsChanged = onSettingsChanged,
            )
        }

        VersesSharingCollapsibleGroup(
            title = stringResource(Res.string.verses_sharing_group_verse_numbers),
            expanded = VersesSharingSettingsGroup.VERSE_NUMBERS in expandedGroups,
            onToggle = {
                onExpandedGroupsChanged(toggleExpandedGroup(expandedGroups, VersesSharingSettingsGroup.VERSE_NUMBERS))
            },
        ) {
            VerseNumbersSettingsGroup(
                settings = settings,
                onSettingsChanged = onSettingsChanged,
            )
        }

        VersesSharingCollapsibleGroup(
            title = stringResource(Res.string.verses_sharing_group_content),
            expanded = VersesSharingSettingsGroup.CONTENT in expandedGroups,
            onToggle = {
                onExpandedGroupsChanged(toggleExpandedGroup(expandedGroups, VersesSharingSettingsGroup.CONTENT))
            },
        ) {
            ContentSettingsGroup(
                settings = settings,
                onSettingsChanged = onSettingsChanged,
            )
        }

        VersesSharingCollapsibleGroup(
            title = stringResource(Res.string.verses_sharing_group_text_formatting),
            expanded = VersesSharingSettingsGroup.TEXT_FORMATTING in expandedGroups,
            onToggle = {
                onExpandedGroupsChanged(toggleExpandedGroup(expandedGroups, VersesSharingSettingsGroup.TEXT_FORMATTING))
            },
        ) {
            TextFormattingSettingsGroup(
                settings = settings,
                onSettingsChanged = onSettingsChanged,
            )
        }

        VersesSharingCollapsibleGroup(
            title = stringResource(Res.string.verses_sharing_group_behavior),
            expanded = VersesSharingSettingsGroup.BEHAVIOR in expandedGroups,
            onToggle = {
                onExpandedGroupsChanged(toggleExpandedGroup(expandedGroups, VersesSharingSettingsGroup.BEHAVIOR))
            },
        ) {
            // The behavior group is the only one that receives context, because its rows differ
            // between the Bible window and the search list.
            BehaviorSettingsGroup(
                settings = settings,
                context = context,
                onSettingsChanged = onSettingsChanged,
            )
        }
    }
}

/**
 * Returns a new set with the given group flipped. For example, with {REFERENCE} expanded, toggling
 * CONTENT gives {REFERENCE, CONTENT} and toggling REFERENCE gives the empty set. Kotlin's set plus
 * and minus build a new set, so the caller's set is left unchanged.
 */
private fun toggleExpandedGroup(
    expandedGroups: Set<VersesSharingSettingsGroup>,
    group: VersesSharingSettingsGroup,
): Set<VersesSharingSettingsGroup> = if (group in expandedGroups) expandedGroups - group else expandedGroups + group

/**
 * Shows the reference position as a radio list, then the options that refine it. Each click
 * produces one settings copy that changes a single field, so hidden dependent fields keep their
 * stored values.
 */
@Composable
private fun ReferenceSettingsGroup(
    settings: VersesSharingSettings,
    moduleAbbreviationOptions: List<String>,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)) {
        // selectableGroup marks the radio rows as one single-choice group for accessibility
        // services.
        Column(Modifier.selectableGroup()) {
            // Each pair maps a label to the integer stored in copyVersesReferenceType. A row is
            // selected when that integer matches, and clicking it stores the integer. A stored
            // value outside 0..5 leaves no row selected.
            referenceTypeOptions().forEach { (labelRes, referenceType) ->
                SettingsRadioRow(
                    selected = settings.copyVersesReferenceType == referenceType,
                    label = stringResource(labelRes),
                    onClick = { onSettingsChanged(settings.copy(copyVersesReferenceType = referenceType)) },
                )
            }
        }
        // Type 0 is the no-reference entry, so the module-abbreviation and separate-line rows
        // appear for every other type and disappear when no reference is produced.
        if (settings.copyVersesReferenceType != 0) {
            VersesSharingCheckboxRow(
                label = stringResource(Res.string.verses_sharing_setting_module_abbreviation),
                checked = settings.referenceWithModuleAbbreviation,
                onCheckedChange = { onSettingsChanged(settings.copy(referenceWithModuleAbbreviation = it)) },
            )
            // The two nested checkboxes and the dropdown are shown only while the abbreviation
            // itself is included. Turning it off hides them but does not reset their fields.
            if (settings.referenceWithModuleAbbreviation) {
                VersesSharingCheckboxRow(
                    label = stringResource(Res.string.verses_sharing_setting_module_abbrev_at_beginning),
                    checked = settings.referenceWithModuleAbbreviationAtTheBeginning,
                    nested = true,
                    onCheckedChange = { onSettingsChanged(settings.copy(referenceWithModuleAbbreviationAtTheBeginning = it)) },
                )
                VersesSharingCheckboxRow(
                    label = stringResource(Res.string.verses_sharing_setting_module_abbrev_in_parentheses),
                    checked = settings.referenceWithModuleAbbreviationInParentheses,
                    nested = true,
                    onCheckedChange = { onSettingsChanged(settings.copy(referenceWithModuleAbbreviationInParentheses = it)) },
                )
                // Writes the chosen string to mainBibleModuleAbbreviation. When
                // moduleAbbreviationOptions is empty, the dropdown composes nothing at all.
                ModuleAbbreviationDropdown(
                    options = moduleAbbreviationOptions,
                    selected = settings.mainBibleModuleAbbreviation,
                    onSelected = { onSettingsChanged(settings.copy(mainBibleModuleAbbreviation = it)) },
                )
            }
            // Controls whether the reference goes on its own line. It is independent of the
            // abbreviation rows above and shown for every non-zero type.
            VersesSharingCheckboxRow(
                label = stringResource(Res.string.verses_sharing_setting_reference_separate_line),
                checked = settings.referenceOnSeparateLine,
                onCheckedChange = { onSettingsChanged(settings.copy(referenceOnSeparateLine = it)) },
            )
        }
        // For reference types 1 and 2 the option is shown even when it cannot be changed.
        if (settings.isSimplifyingReferenceAtTheBeginningPossible ||
            settings.copyVersesReferenceType == 1 ||
            settings.copyVersesReferenceType == 2
        ) {
            // The checked state comes from effectiveSimplifyingReferenceAtTheBeginning(), while a
            // click writes the raw simplifyingReferenceAtTheBeginning field. The row is enabled
            // only when isSimplifyingReferenceAtTheBeginningPossible is true.
            VersesSharingCheckboxRow(
                label = stringResource(Res.string.verses_sharing_setting_simplify_reference),
                checked = settings.effectiveSimplifyingReferenceAtTheBeginning(),
                enabled = settings.isSimplifyingReferenceAtTheBeginningPossible,
                onCheckedChange = { onSettingsChanged(settings.copy(simplifyingReferenceAtTheBeginning = it)) },
            )
        }
    }
}

// Lays out the checkboxes that control what content goes into shared verses.
@Composable
private fun ContentSettingsGroup(
    settings: VersesSharingSettings,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Turning ancillary information off also clears addingEmptyLineAfterHeadings, so the
        // dependent option, which is then hidden, cannot stay set. Turning it on keeps whatever
        // that flag held. For example, off with the flag true stores false, and switching back on
        // leaves it false until the user checks it again.
        VersesSharingCheckboxRow(
            label = stringResource(Res.string.verses_sharing_setting_ancillary_info),
            checked = settings.copyingAncillaryInformation,
            explanation = stringResource(Res.string.verses_sharing_setting_ancillary_info_ancillary),
            onCheckedChange = {
                onSettingsChanged(
                    settings.copy(
                        copyingAncillaryInformation = it,
                        addingEmptyLineAfterHeadings = it && settings.addingEmptyLineAfterHeadings,
                    ),
                )
            },
        )
        // Only offered while ancillary information is being copied.
        if (settings.copyingAncillaryInformation) {
            // The row is only editable while ancillary copying is on; the handler above resets its
            // field when copying is switched off.
            VersesSharingCheckboxRow(
                label = stringResource(Res.string.verses_sharing_setting_empty_line_after_heading),
                checked = settings.addingEmptyLineAfterHeadings,
                onCheckedChange = {
                    onSettingsChanged(
                        settings.copy(
                            addingEmptyLineAfterHeadings = it,
                        ),
                    )
                },
                enabled = true,
            )
        }
        // The ellipsis option is independent of the ancillary setting and is always shown.
        VersesSharingCheckboxRow(
            label = stringResource(Res.string.verses_sharing_setting_allow_ellipsis),
            checked = settings.allowLeadingAndTrailingEllipsis,
            onCheckedChange = {
                onSettingsChanged(
                    settings.copy(
                        allowLeadingAndTrailingEllipsis = it,
                    ),
                )
            },
        )
    }
}

/**
 * Handlers here are wrapped in remember keyed on settings and onSettingsChanged, so a new lambda
 * is created whenever either changes. Each lambda copies the settings it captured. A stale capture
 * would write outdated values back into every other field.
 */
@Composable
private fun TextFormattingSettingsGroup(
    settings: VersesSharingSettings,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        VersesSharingCheckboxRow(
            label = stringResource(Res.string.verses_sharing_setting_enclose_quotes),
            checked = settings.enclosingCitedTextIntoQuotes,
            onCheckedChange = remember(settings, onSettingsChanged) {
                { checked: Boolean -> onSettingsChanged(settings.copy(enclosingCitedTextIntoQuotes = checked)) }
            },
        )
        // The quotes choice only matters while quoting is switched on
        if (settings.enclosingCitedTextIntoQuotes) {
            // Picking a style changes only enclosingQuotes. Switching quoting off hides this
            // dropdown without resetting the chosen style.
            EnclosingQuotesDropdown(
                selected = settings.enclosingQuotes,
                onSelected = remember(settings, onSettingsChanged) {
                    { quotes: EnclosingQuotes ->
                        onSettingsChanged(settings.copy(enclosingQuotes = quotes))
                    }
                },
            )
        }
        // Always shown, whatever the quoting choice, with an explanation passed under the label.
        VersesSharingCheckboxRow(
            label = stringResource(Res.string.verses_sharing_setting_replace_non_ascii),
            checked = settings.replacingAlternativeNonAsciiCharsWhenCopying,
            explanation = stringResource(Res.string.verses_sharing_setting_replace_non_ascii_ancillary),
            onCheckedChange = remember(settings, onSettingsChanged) {
                { checked: Boolean ->
                    onSettingsChanged(settings.copy(replacingAlternativeNonAsciiCharsWhenCopying = checked))
                }
            },
        )
    }
}

// Verse-number checkbox; its dependent options are shown only while verse numbers are copied.
@Composable
private fun VerseNumbersSettingsGroup(
    settings: VersesSharingSettings,
    onSettingsChanged: (VersesSharingSettings) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Turning verse numbers off hides the three dependent rows but leaves their stored values
        // untouched.
        VersesSharingCheckboxRow(
            label = stringResource(Res.string.verses_sharing_setting_verse_numbers),
            checked = settings.copyingWithVerseNumbers,
            onCheckedChange = {
                onSettingsChanged(settings.copy(copyingWithVerseNumbers = it))
            },
        )
        if (settings.copyingWithVerseNumbers) {
            VersesSharingCheckboxRow(
                label = stringResource(Res.string.verses_sharing_setting_new_line_per_verse),
                checked = settings.copyingEveryVerseWithNewLine,
                onCheckedChange = {
                    onSettingsChanged(settings.copy(copyingEveryVerseWithNewLine = it))
                },
                nested = true,
            )
            // Subscript and superscript share one nullable Boolean: false means subscript, true
            // means superscript, and null means neither, which shows both rows unchecked. Each row
            // ignores the checkbox's new value and always writes its own position. The two rows
            // therefore act as an exclusive pair, and clicking the already checked row leaves it
            // checked.
            VersesSharingCheckboxRow(
                label = stringResource(Res.string.verses_sharing_setting_subscript_numbers),
                checked = settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue == false,
                onCheckedChange = {
                    onSettingsChanged(settings.copy(verseNumbersSubscriptIfFalseSuperscriptIfTrue = false))
                },
                nested = true,
            )
            VersesSharingCheckboxRow(
                label = stringResource(Res.string.verses_sharing_setting_superscript_numbers),
                checked = settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue == true,
                onCheckedChange = {
                    onSettingsChanged(settings.copy(verseNumbersSubscriptIfFalseSuperscriptIfTrue = true))
                },
                nested = true,
            )
        }
    }
}

/**
 * Holds options that depend on where the dialog was opened. As in the text-formatting group, each
 * handler is remembered with settings and the callback as keys, so it always copies the current
 * settings.
 */
@Composable
private fun BehaviorSettingsGroup(
    settings: VersesSharingSettings,
    context: VersesSharingDialogContext,
    onSettingsChanged: (VersesSharingSettings) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // In the Bible-window context, two extra rows are added before the list-order option.
        when (context) {
            VersesSharingDialogContext.BIBLE_WINDOW -> {
                VersesSharingCheckboxRow(
                    label = stringResource(Res.string.verses_sharing_setting_auto_copy),
                    checked = settings.autoCopyVerses,
                    onCheckedChange = remember(onSettingsChanged, settings) {
                        { checked -> onSettingsChanged(settings.copy(autoCopyVerses = checked)) }
                    }
                )
                VersesSharingCheckboxRow(
                    label = stringResource(Res.string.verses_sharing_setting_cancel_individual_words),
                    checked = settings.cancelIndividualWordsSelectionModeAfterUsage,
                    onCheckedChange = remember(onSettingsChanged, settings) {
                        { checked -> onSettingsChanged(settings.copy(cancelIndividualWordsSelectionModeAfterUsage = checked)) }
                    }
                )
            }
            // The search list has no window-specific behaviour settings.
            VersesSharingDialogContext.SEARCH_LIST -> {}
        }
        // Shown in every context, after any context-specific rows.
        VersesSharingCheckboxRow(
            label = stringResource(Res.string.verses_sharing_setting_preserve_list_order),
            checked = settings.preservingListItemsSelectionOrder,
            onCheckedChange = remember(onSettingsChanged, settings) {
                { checked -> onSettingsChanged(settings.copy(preservingListItemsSelectionOrder = checked)) }
            },
            explanation = stringResource(Res.string.verses_sharing_setting_preserve_list_order_ancillary)
        )
    }
}

/**
 * Start padding for the quotes dropdown. At zero, the dropdown lines up with the top-level
 * checkbox rows rather than with the 24 dp nested indent.
 */
private val CheckboxLabelTextStartPadding = 0.dp

@Composable
private fun ModuleAbbreviationDropdown(
    options: List<String>,
    selected: String,
    onSelected: (String) -> Unit,
) {
    // With no options there is nothing to pick, so nothing is composed, not even the caption.
    if (options.isEmpty()) return
    // A blank selection falls back to the first available abbreviation.
    val value = if (selected.isBlank()) options.first() else selected
    val colors = interfaceStyleColors()
    // The 24 dp start padding matches the nested indent of VersesSharingCheckboxRow, so the
    // dropdown lines up with the nested abbreviation checkboxes above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.verses_sharing_setting_module_without_abbrev),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The options are the abbreviation strings themselves, shown as they are. The chosen
        // string goes straight to onSelected. The blank-selection fallback is only displayed: the
        // settings stay unchanged until the user actually picks an option.
        InterfaceComboBox(
            selectedText = value,
            options = options,
            optionLabel = { it },
            onOptionSelected = onSelected,
            label = AnnotatedString(stringResource(Res.string.interface_combo_module_label)),
            selectedOption = value,
        )
    }
}

@Composable
private fun EnclosingQuotesDropdown(
    selected: EnclosingQuotes,
    onSelected: (EnclosingQuotes) -> Unit,
) {
    // One localized phrase is resolved here and wrapped by every quote style, so each option
    // previews the same text in its own quotes.
    val samplePhrase = stringResource(Res.string.verses_sharing_quotes_phrase)
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = CheckboxLabelTextStartPadding),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.verses_sharing_enclosing_quotes_label),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The options are all EnclosingQuotes entries in declaration order, each labelled by its
        // preview. The collapsed box shows the preview of the current selection, and a pick is
        // passed unchanged to onSelected.
        InterfaceComboBox(
            selectedText = selected.sample(samplePhrase),
            options = EnclosingQuotes.entries.toList(),
            optionLabel = { it.sample(samplePhrase) },
            onOptionSelected = onSelected,
            label = AnnotatedString(stringResource(Res.string.interface_combo_quotes_label)),
            selectedOption = selected,
        )
    }
}

@Composable
private fun customizeStepReferenceGroup(
    settings: VersesSharingSettings,
    moduleAbbreviationOptions: List<String>,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
) {
    ReferenceSettingsGroup(
        settings = settings,
        moduleAbbreviationOptions = moduleAbbreviationOptions,
        onSettingsChanged = onSettingsChanged,
    )
}

@Composable
private fun customizeStepVerseNumbersGroup(
    settings: VersesSharingSettings,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
) {
    VerseNumbersSettingsGroup(
        settings = settings,
        onSettingsChanged = onSettingsChanged,
    )
}

@Composable
private fun customizeStepContentGroup(
    settings: VersesSharingSettings,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
) {
    ContentSettingsGroup(
        settings = settings,
        onSettingsChanged = onSettingsChanged,
    )
}

/**
 * The integers are the values stored in copyVersesReferenceType, and the list order is the order
 * of the radio rows. ReferenceSettingsGroup tests 0 to hide the reference options, and 1 and 2 for
 * the simplify option, so renumbering here must be matched there. A new list is built on each
 * call, which happens every time the reference group recomposes.
 */
private fun referenceTypeOptions(): List<Pair<StringResource, Int>> = listOf(
    Res.string.verses_sharing_reference_no_reference to 0,
    Res.string.verses_sharing_reference_short_at_beginning to 1,
    Res.string.verses_sharing_reference_full_at_beginning to 2,
    Res.string.verses_sharing_reference_short_at_end to 3,
    Res.string.verses_sharing_reference_full_at_end to 4,
    Res.string.verses_sharing_reference_only to 5,
)

/**
 * The header is always shown and only reports taps through onToggle. Whether the group is open
 * comes only from the expanded parameter, so the caller must flip it for a tap to have any effect.
 */
@Composable
fun VersesSharingCollapsibleGroup(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        CollapsibleGroupHeaderRow(
            title = title,
            expanded = expanded,
            onToggle = onToggle,
            titleStyle = MaterialTheme.typography.titleMedium,
            titleColor = interfaceStyleColors().foreground,
        )
        // Content is invoked only while expanded, so any state it keeps with remember is dropped
        // when the group collapses and starts fresh when it reopens.
        if (expanded) {
            content()
        }
    }
}

/**
 * Wraps SettingsCheckboxRow and turns nested into a 24 dp start padding. Enabled defaults to true,
 * and explanation defaults to null and is forwarded unchanged.
 */
@Composable
fun VersesSharingCheckboxRow(
    label: String,
    checked: Boolean,
    nested: Boolean = false,
    enabled: Boolean = true,
    explanation: String? = null,
    onCheckedChange: (Boolean) -> Unit,
) {
    val indent = if (nested) 24.dp else 0.dp
    SettingsCheckboxRow(
        checked = checked,
        label = label,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        contentPadding = PaddingValues(start = indent),
        explanation = explanation,
    )
}

/**
 * Concatenates with no spaces in the order left, phrase, right. For example, for an entry whose
 * left and right were « and », the phrase Amen would read «Amen».
 */
private fun EnclosingQuotes.sample(phrase: String): String = "$left$phrase$right"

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

private fun onTextEnclosingQuotesChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, value: EnclosingQuotes) {
    onSettingsChanged(settings.copy(enclosingQuotes = value))
}

// Unchecking clears the position only when it is the one currently selected.
private fun onVerseNumbersSubscriptChanged(onSettingsChanged: (VersesSharingSettings) -> Unit, settings: VersesSharingSettings, checked: Boolean) {
    onSettingsChanged(
        settings.copy(
            verseNumbersSubscriptIfFalseSuperscriptIfTrue =
                if (checked) false
                else if (settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue == false) null
                else settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue,
        ),
    )
}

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

@Composable
private fun moduleAbbreviationLabel(value: String): String {
    return value
}

@Composable
private fun enclosingQuotesSample(samplePhrase: String, value: EnclosingQuotes): String {
    return value.sample(samplePhrase)
}
