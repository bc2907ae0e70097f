/*
 * Book-set flow screens; Individual and Custom record whether to return to Selector.
 */
package ua.fenvovan.mp.feature.bookset

sealed class BookSetFlowScreen {
    data object Selector : BookSetFlowScreen()
    data class Individual(val returnToSelector: Boolean) : BookSetFlowScreen()
    data class Custom(val returnToSelector: Boolean) : BookSetFlowScreen()
}
