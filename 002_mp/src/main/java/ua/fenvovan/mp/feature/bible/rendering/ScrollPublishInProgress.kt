package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.State

/** Whether a scroll publish (a remeasure that moves the scroll position) is running. */
internal fun isScrollPublishInProgress(scrollPublishInProgress: State<Boolean>): Boolean = scrollPublishInProgress.value
