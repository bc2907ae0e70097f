package ua.fenvovan.mp.feature.bible.sharing

import ua.fenvovan.mp.common.ui.style.UiDimensions

// Start padding for checkbox label text: the checkbox touch target plus the label spacing.
private val CheckboxLabelTextStartPadding = UiDimensions.minimumTouchTargetSize + UiDimensions.checkboxLabelSpacing
