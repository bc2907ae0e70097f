/*
 * Renders one composite module row for a lazy list by index. It passes the profile's custom book
 * sets to the row and wraps onEvent into an edit action and a delete-request action bound to that
 * module.
 */
package ua.fenvovan.mp.feature.module.composite

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class CompositeBibleModulesListItemContent(
    private val items: List<CompositeBibleModule>,
    private val profilePrefs: ProfilePrefs,
    private val onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items; an out-of-range index throws.
        val module = items[index]
        CompositeBibleModuleListItem(
            module = module,
            customBookSets = profilePrefs.bookSets.customBookSets,
            modifier = Modifier.padding(dialogListItemPadding(UiDimensions.spaceSm)),
            onClick = remember(onEvent, module) { EditModuleAction(onEvent, module) },
            onDelete = remember(onEvent, module) { RequestDeleteModuleAction(onEvent, module) },
        )
    }
}
