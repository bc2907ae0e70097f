package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource

/**
 * One item of [DialogActionsOverflowMenu]. The menu shows [labelText] when set, otherwise the
 * string of [label]; a non-null [checked] makes it a checkmark item.
 */
@Immutable
data class DialogOverflowAction(
    val id: String,
    val label: StringResource? = null,
    val icon: ImageVector? = null,
    val enabled: Boolean = true,
    val visible: Boolean = true,
    val checked: Boolean? = null,
    val showDividerAbove: Boolean = false,
    val isDestructive: Boolean = false,
    val labelText: String? = null,
)
