package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf

// Losing version of InterfaceMenuCheckmarkSlot, taken out of InterfaceMenus.kt: the menu code
// reads checkableItemCount of the class in InterfaceMenuCheckmarkSlot.kt. Kept out of the build.

/**
 * Holds the measured width of the checkmark column shared by the rows of one menu.
 */
private data class InterfaceMenuCheckmarkSlot(
    val widthPx: MutableState<Int> = mutableStateOf(0),
)

// Second copy of the checkmark slot local, taken out of InterfaceMenus.kt: the menus now provide
// and read the one in InterfaceMenusKt.kt, so the provider and the rows use the same local.
/**
 * Shared reserved start column for selection checkmarks in Interface-styled dropdowns.
 */
private val LocalInterfaceMenuCheckmarkSlot = compositionLocalOf<InterfaceMenuCheckmarkSlot?> { null }
