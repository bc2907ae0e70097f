package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.ui.control.CollapsibleGroupHeaderRow
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.sharing.EnclosingQuotes
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_full_at_beginning
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_full_at_end
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_no_reference
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_only
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_short_at_beginning
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_reference_short_at_end

// Group contents shown by the customize step when the matching group is expanded.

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
 * Each label is paired with the integer stored for that choice, so changing a number changes which
 * stored value the label selects, not just the label.
 */
private fun referenceTypeOptions(): List<Pair<StringResource, Int>> = listOf(
    Res.string.verses_sharing_reference_no_reference to 0,
    Res.string.verses_sharing_reference_short_at_beginning to 1,
    Res.string.verses_sharing_reference_full_at_beginning to 2,
    Res.string.verses_sharing_reference_short_at_end to 3,
    Res.string.verses_sharing_reference_full_at_end to 4,
    Res.string.verses_sharing_reference_only to 5,
)

@Composable
fun VersesSharingCollapsibleGroup(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The header row is always shown; only the content below it depends on expanded.
    Column(modifier = Modifier.fillMaxWidth()) {
        CollapsibleGroupHeaderRow(
            title = title,
            expanded = expanded,
            onToggle = onToggle,
            headingStyle = MaterialTheme.typography.titleMedium,
            headingColor = interfaceStyleColors().foreground,
        )
        // The content is composed only while expanded, so collapsing a group drops any state
        // remembered inside it.
        if (expanded) {
            content()
        }
    }
}

@Composable
fun VersesSharingCheckboxRow(
    label: String,
    checked: Boolean,
    nested: Boolean = false,
    enabled: Boolean = true,
    explanation: String? = null,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Nested rows get a 24 dp start inset so they sit under the option they depend on; top-level
    // rows get none.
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
 * Wraps the phrase in this style's own quote marks with no added spacing, e.g. left "«", right "»"
 * and phrase "word" give "«word»".
 */
private fun EnclosingQuotes.sample(phrase: String): String = "$left$phrase$right"
