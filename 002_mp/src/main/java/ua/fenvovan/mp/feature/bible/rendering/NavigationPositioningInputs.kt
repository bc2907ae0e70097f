package ua.fenvovan.mp.feature.bible.rendering

/**
 * Inputs that, when changed, trigger a navigation-positioning pass.
 *
 * @property layoutReady the viewport is laid out.
 * @property contentWidthPx the laid-out content width.
 * @property targetRetrieved the pending destination has been retrieved.
 * @property insertDriverRetryNonce changed to request a fresh positioning pass.
 */
internal data class NavigationPositioningInputs(
  val layoutReady: Boolean,
  val contentWidthPx: Int,
  val targetRetrieved: Boolean,
  val insertDriverRetryNonce: Int,
)
