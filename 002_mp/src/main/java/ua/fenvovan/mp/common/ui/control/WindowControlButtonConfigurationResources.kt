/*
 * Holds four Compose string resources: a title, a reset label, and content descriptions for the
 * close and drag actions.
 */
package ua.fenvovan.mp.common.ui.control

import org.jetbrains.compose.resources.StringResource

data class WindowControlButtonConfigurationResources(
    val title: StringResource,
    val closeContentDescription: StringResource,
    val resetLabel: StringResource,
    val dragContentDescription: StringResource,
)
