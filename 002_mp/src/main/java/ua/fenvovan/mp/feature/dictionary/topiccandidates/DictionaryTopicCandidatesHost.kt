/*
 * Wraps DictionaryTopicCandidatesScreen for a given request and passes through the size limits,
 * the dismiss callback and the control panel placement, which defaults to BOTTOM and may be null.
 * Choosing a candidate forwards the module abbreviation, the topic and the explicit-selection flag
 * to onOpenDictionaryTopic.
 */
package ua.fenvovan.mp.feature.dictionary.topiccandidates

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

@Composable
fun DictionaryTopicCandidatesHost(
    request: DictionaryTopicCandidatesRequest,
    onDismiss: () -> Unit,
    onOpenDictionaryTopic: (String, String, Boolean) -> Unit,
    maxWidth: Dp,
    maxHeight: Dp,
    controlPanelPlacement: ControlPanelPlacement? = ControlPanelPlacement.BOTTOM,
) {
    // remember keyed on onOpenDictionaryTopic keeps one lambda instance across recompositions
    // until the caller supplies another callback, while preferredModuleAbbreviations() is called
    // again on each recomposition.
    DictionaryTopicCandidatesScreen(
        request = request,
        onDismiss = onDismiss,
        onSelect = remember(onOpenDictionaryTopic) {
            { moduleAbbreviation: String, topic: String, moduleExplicitlySelected: Boolean ->
                onOpenDictionaryTopic(moduleAbbreviation, topic, moduleExplicitlySelected)
            }
        },
        maxWidth = maxWidth,
        maxHeight = maxHeight,
        currentModuleAbbreviations = request.preferredModuleAbbreviations(),
        controlPanelPlacement = controlPanelPlacement,
    )
}
