package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions

// Layout constants (shapes, paddings and widths) used by the bible action mode controls.
private val SubmodeDropdownShape = RoundedCornerShape(
    topEnd = UiDimensions.cornerRadiusSm, bottomEnd = UiDimensions.cornerRadiusSm,
    bottomStart = 0.dp, topStart = 0.dp,
)
private val SubmodeDropdownPadding = PaddingValues(start = 4.dp, top = 1.dp, end = 2.dp, bottom = 1.dp)
/**
 * The minimum width keeps the finger count slot from collapsing when it shows a single narrow
 * digit.
 */
private val SubmodeFingerCountMinWidth = 12.dp
private val SubmodeFingerCountPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 2.dp, bottom = 0.dp)
private val SelectedVersesInfoMaxWidth = 100.dp
private val TtsPositionLabelMaxWidth = 140.dp
/**
 * The minimum width keeps the rate value slot from resizing when the displayed value gets shorter.
 */
private val TtsRateValueMinWidth = 36.dp
