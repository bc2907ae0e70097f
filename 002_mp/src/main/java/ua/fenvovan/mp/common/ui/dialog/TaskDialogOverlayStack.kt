/*
 * Gives each open task dialog a z-index above those opened before it. Callers of
 * rememberTaskDialogOverlayZIndex share the stack from LocalTaskDialogOverlayStack, push their own
 * token on entering composition, pop it on leaving, and read the z-index back as state.
 */
package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import ua.fenvovan.mp.common.ui.style.UiDimensions

class TaskDialogOverlayStack {
    private val order = mutableStateListOf<Any>()
    private val assigned = mutableMapOf<Any, Int>()
    private var nextIndex = 0

    /**
     * Pushing a token that is already present keeps its first index, so repeated pushes return the
     * same value.
     */
    fun push(token: Any): Float {
        if (!order.contains(token)) {
            order.add(token)
            assigned[token] = nextIndex++
        }
        // The z-index is the base plus a counter that only grows, so a token pushed later is
        // always above every token pushed before it.
        return UiDimensions.taskDialogOverlayZIndex + (assigned[token] ?: 0).toFloat()
    }

    fun pop(token: Any) {
        order.remove(token)
        assigned.remove(token)
    }
}

val LocalTaskDialogOverlayStack = staticCompositionLocalOf<TaskDialogOverlayStack?> { null }

@Composable
fun rememberTaskDialogOverlayZIndex(): Float {
    // Without a provided stack, every dialog gets the same base z-index.
    val stack = LocalTaskDialogOverlayStack.current ?: return UiDimensions.taskDialogOverlayZIndex
    val token = remember { Any() }
    val zIndex = remember { mutableFloatStateOf(UiDimensions.taskDialogOverlayZIndex) }
    DisposableEffect(stack, token) {
        // The first composition returns the base value; this state write triggers a recomposition
        // with the assigned index.
        zIndex.floatValue = stack.push(token)
        onDispose {
            stack.pop(token)
        }
    }
    return zIndex.floatValue
}

@Composable
fun rememberTaskDialogOverlayStack(): TaskDialogOverlayStack = remember {
    TaskDialogOverlayStack()
}
