package ua.fenvovan.mp.feature.readingplan

import androidx.compose.ui.unit.dp

// Height of the progress bar used when browsing reading plans.
private val BrowsePlanProgressBarHeight = 2.dp
