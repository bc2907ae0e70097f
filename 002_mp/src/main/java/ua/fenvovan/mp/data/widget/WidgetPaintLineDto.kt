/*
 * Serializable record for one line of text, tagged with a kind.
 */
package ua.fenvovan.mp.data.widget

import kotlinx.serialization.Serializable

/**
 * leading_number has a null default, so JSON that omits it still decodes.
 */
@Serializable
data class WidgetPaintLineDto(
    val text: String,
    val kind: String,
    val leading_number: String? = null,
)
