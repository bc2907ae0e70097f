/*
 * Draws one row of the module set editor: a drag handle that reorders the row and a button that
 * removes its module. Both controls only build callbacks, and each hands onUpdateSet the set the
 * row was built from plus a transform, so the caller applies the change. The drag gesture works on
 * visible row positions, and ModuleSetMoveCallback maps them onto the full list. The step height
 * for drags comes from shared measured state with a fixed fallback.
 */
package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.verticalReorderDragGesture
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_drag_module_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_remove_module_cd

internal class ModuleSetRowContent(
    private val module: InstalledModule,
    private val visibleModules: List<ModuleSetRowModule>,
    private val reorderListState: VerticalReorderListState,
    private val index: Int,
    private val rowHeightPxDelegate: MutableFloatState,
    private val fallbackRowHeightPx: Float,
    private val reorderListScrollState: LazyListState,
    private val selectedSet: ModuleSet,
    private val onUpdateSet: (ModuleSet, (ModuleSet) -> ModuleSet) -> Unit,
) {

    @Composable
    fun RowScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            verticalAlignment = Alignment.Top,
        ) {
            val dragDescription = stringResource(Res.string.module_selection_drag_module_cd)
            // The lambda reads the height state each time it is invoked, so later drags use a
            // height measured after this composition.
            val rowHeight = remember(rowHeightPxDelegate, fallbackRowHeightPx) {
                ModuleSetRowHeightLambda(fallbackRowHeightPx, rowHeightPxDelegate)
            }
            // The keys cover every constructor argument, so a new callback is built whenever the
            // row's position, the visible list or the set changes, and the callback always sees
            // the current index and set.
            val onMove = remember(index, visibleModules, selectedSet, module, onUpdateSet) {
                ModuleSetMoveCallback(index, visibleModules, selectedSet, module, onUpdateSet)
            }
            // The gesture is keyed by abbreviation and bounded by the visible row count. onMove
            // receives an Int direction, which ModuleSetMoveCallback treats as a row offset from
            // index.
            DragHandle(
                contentDescription = dragDescription,
                modifier = Modifier.verticalReorderDragGesture(
                    state = reorderListState,
                    key = module.abbreviation,
                    index = index,
                    itemCount = visibleModules.size,
                    groupId = "module_set_editor",
                    stepHeightPx = rowHeight,
                    listState = reorderListScrollState,
                    onMove = onMove,
                ),
                tint = interfaceStyleColors().foreground,
            )
            ModuleIconButton(
                imageVector = FenvoVanIcons.remove,
                contentDescription = stringResource(Res.string.module_selection_remove_module_cd),
                onClick = remember(onUpdateSet, selectedSet, module) {
                    ModuleSetRemoveCallback(onUpdateSet, selectedSet, module)
                },
            )
        }
    }
}
