package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions

// Padding, pointer, shadow, border and margin values used when drawing a balloon.
val BalloonContentPadding = UiDimensions.spaceLg

private val BalloonPointerHeight = 10.dp
/**
 * Both values are half-widths, so the pointer narrows from a 20dp-wide root to a 2dp-wide tip.
 */
private val BalloonPointerRootHalfWidth = 10.dp
private val BalloonPointerTipHalfWidth = 1.dp
private val BalloonShadowColor = Color.Black.copy(alpha = 0.2f)
/**
 * The soft edge is fainter black (alpha 0.06) than the main shadow (alpha 0.2).
 */
private val BalloonShadowSoftEdgeColor = Color.Black.copy(alpha = 0.06f)
private const val BalloonShadowSoftEdgeLayers = 3
private const val BalloonShadowSoftEdgeWidthFactor = 0.4f
val BalloonBorderWidth = 1.dp
private val BalloonHorizontalMargin = 8.dp
private val BalloonVerticalMargin = 8.dp
val BalloonPointerVisibilityGap = 8.dp
private val BalloonPointerTipInset = 2.dp
private const val BalloonSettlingAlpha = 0.004f
