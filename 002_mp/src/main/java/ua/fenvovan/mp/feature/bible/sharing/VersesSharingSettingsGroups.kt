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

/**
 * Stateless customize step for one verse-sharing settings set. Expansion state, settings and name
 * all come from the caller, and every change is reported through a callback. If the caller does
 * not feed the reported values back in, nothing on screen changes.
 */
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
    // Groups stack top to bottom in the order written below, spaced by dialogSectionSpacing.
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
        // Shows settings.setName while renaming is allowed and the setName argument otherwise.
        // Edits go to onSetNameChanged, so the typed text appears only once the caller puts it
        // back into settings.setName.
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

        // Each group derives its expanded flag from membership in expandedGroups and reports the
        // result of toggleExpandedGroup for its own enum entry. A new group needs its own
        // VersesSharingSettingsGroup entry here.
        VersesSharingCollapsibleGroup(
            title = stringResource(Res.string.verses_sharing_group_reference),
            expanded = VersesSharingSettingsGroup.REFERENCE in expandedGroups,
            onToggle = {
                onExpandedGroupsChanged(toggleExpandedGroup(expandedGroups, VersesSharingSettingsGroup.REFERENCE))
            },
        ) {
            // Only the reference group takes moduleAbbreviationOptions.
            VersesSharingReferenceSettings(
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
            VersesSharingVerseNumbersSettings(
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
            VersesSharingContentSettings(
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
            VersesSharingTextFormattingSettings(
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
            // Only the behavior group receives the dialog context.
            VersesSharingBehaviorSettings(
                settings = settings,
                context = context,
                onSettingsChanged = onSettingsChanged,
            )
        }
    }
}
