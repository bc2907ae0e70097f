/*
 * Row click handler that writes to topicDelegate whatever toggleStrongNumberInTopic returns for
 * the current topic and this item's strong number.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.runtime.MutableState

internal class ToggleStrongNumberAction(
    private val item: StrongNumberEntryHistoryItem,
    private val topicDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        topicDelegate.value = toggleStrongNumberInTopic(topicDelegate.value, item.strongNumber)
    }
}
