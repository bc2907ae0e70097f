/*
 * Shows the created and modified timestamp texts in one full-width row, with the created text at
 * the start and the modified text pushed to the end. Nothing is rendered when both texts are null
 * or blank.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions

@Composable
internal fun AnnotationTimestampPairRow(
    createdText: String?,
    modifiedText: String?,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    val hasCreated = !createdText.isNullOrBlank()
    val hasModified = !modifiedText.isNullOrBlank()
    // Returning early emits no Row at all, so the caller's modifier takes no space.
    if (!hasCreated && !hasModified) return

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (hasCreated) {
            Text(
                text = createdText.orEmpty(),
                color = colors.ancillaryText,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // With both texts, the weighted spacer pushes the modified text to the right edge and
        // keeps at least spaceMd between them. With only the modified text, the spacer still
        // right-aligns it. With only the created text, no spacer is added and the text stays at
        // the start.
        if (hasCreated && hasModified) {
            Spacer(Modifier.weight(1f).widthIn(min = AnnotationTimestampPairMinSpacing))
        } else if (hasModified) {
            Spacer(Modifier.weight(1f))
        }
        if (hasModified) {
            Text(
                text = modifiedText.orEmpty(),
                color = colors.ancillaryText,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * This is the minimum gap between the two timestamps when both are shown.
 */
private val AnnotationTimestampPairMinSpacing = UiDimensions.spaceMd
