/*
 * Renders one row of a lazy list of speech substitutions. The row shows the recognized word with
 * its substitution as the subtitle. Tapping the text sends StartEditSpeechSubstitution, and the
 * delete button sends DeleteSpeechSubstitution. Both events carry the same word and substitution
 * pair, so the handler finds the entry by its values rather than by list position. The class has
 * the shape of a composable item-content lambda taking a LazyItemScope receiver and an index.
 */
package ua.fenvovan.mp.feature.memorize

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.ManagedListItem
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_action_edit
import ua.fenvovan.mp.shared.generated.resources.memorize_delete_cd

/**
 * Holds the rows and the event sink, and is invoked once for each index the list composes, so the
 * list's item count must equal items.size.
 */
private class SpeechSubstitutionItemContent(
    private val items: List<MemorizeSpeechSubstitutionRow>,
    private val onEvent: (MemorizeUiEvent) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside 0 until items.size throws IndexOutOfBoundsException here.
        val line = items[index]
        // The text takes weight(1f), so it fills whatever width the delete button leaves and the
        // button stays at the row's end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the item starts editing the substitution
            ManagedListItem(
                text = line.recognizedWord,
                false,
                false,
                modifier =
                    Modifier
                        .weight(1f)
                        .clickable(
                            onClickLabel = stringResource(Res.string.dialog_action_edit),
                            onClick = {
                                onEvent(
                                    MemorizeUiEvent.StartEditSpeechSubstitution(
                                        line.recognizedWord,
                                        line.substitution,
                                    ),
                                )
                            },
                        ),
                subtitle = line.substitution,
            )
            // Its end padding matches dialogHorizontalPadding() so the icon lines up with the
            // dialog's edge.
            SquareIconButton(
                onClick = {
                    onEvent(
                        MemorizeUiEvent.DeleteSpeechSubstitution(
                            line.recognizedWord,
                            line.substitution,
                        ),
                    )
                },
                imageVector = FenvoVanIcons.delete,
                contentDescription = stringResource(Res.string.memorize_delete_cd),
                modifier = Modifier.padding(end = dialogHorizontalPadding()),
            )
        }
    }
}
