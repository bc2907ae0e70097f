package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.em
import fenvovan_mp.shared.generated.resources.*
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.diagnostics.agentDebugLog
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.feature.bible.rendering.BibleRemarkAnchorGeometry

@Composable
private fun BibleRemarkEditorConfirmations(
    editorState: BibleRemarkEditorState,
    onDeleteConfirmed: () -> Unit,
    onDiscardConfirmed: () -> Unit,
    onConfirmationDismissed: () -> Unit,
) {
    // With no pending confirmation, no dialog is composed.
    when (editorState.pendingConfirmation) {
        null -> {
            Unit
        }

        BibleRemarkEditorConfirmation.DELETE -> {
            AppAlertDialog(
                onDismissRequest = onConfirmationDismissed,
                confirmButton = {
                    androidx.compose.material3.TextButton(onClick = onDeleteConfirmed) {
                        Text(text = stringResource(Res.string.remark_editor_delete))
                    }
                },
                dismissButton = {
                    androidx.compose.material3.TextButton(onClick = onConfirmationDismissed) {
                        Text(text = stringResource(Res.string.close))
                    }
                },
                text = {
                    Text(text = stringResource(Res.string.remark_editor_delete_confirm))
                },
            )
        }

        // Confirming discards the unsaved edits; dismissing returns to the editor with its text
        // unchanged.
        BibleRemarkEditorConfirmation.DISCARD ->
            AppAlertDialog(
                onDismissRequest = onConfirmationDismissed,
                confirmButton = {
                    androidx.compose.material3.TextButton(onClick = onDiscardConfirmed) {
                        Text(text = stringResource(Res.string.reference_dialog_discard_changes))
                    }
                },
                dismissButton = {
                    androidx.compose.material3.TextButton(onClick = onConfirmationDismissed) {
                        Text(text = stringResource(Res.string.reference_dialog_continue_editing))
                    }
                },
                title = { Text(text = stringResource(Res.string.reference_dialog_unsaved_changes)) },
                text = {
                    Text(text = stringResource(Res.string.reference_dialog_unsaved_changes_message))
                },
            )
    }
}

@Composable
private fun RemarkTimestampRow(
    label: String,
    value: String?,
) {
    // A null or blank value drops the whole row, label included, so no row shows an empty value.
    if (value.isNullOrBlank()) return
    Text(
        text = "$label: $value",
        color = interfaceStyleColors().ancillaryText,
    )
}

/**
 * The body style comes from the study appearance, not the reader text, so the balloon follows the
 * study font settings.
 */
@Composable
private fun rememberRemarkBalloonTextStyle(contentScalePercentage: Int): TextStyle {
    val appearanceStyle = LocalAppearanceStyle.current
    val contentScaleMultiplier = WorkspaceContentScale.multiplier(contentScalePercentage)
    val density = LocalDensity.current
    val useNightMode = useAppearanceNightMode()
    // Keyed on everything the style reads, including density and font scale, so the style and the
    // log entry below are rebuilt only when one of these changes, not on every recomposition.
    return remember(
        appearanceStyle,
        useNightMode,
        contentScaleMultiplier,
        density.density,
        density.fontScale,
    ) {
        appearanceStyle.study.resolvedBodyTextStyle(
            appearanceStyle.interfaceAppearance,
        ).toComposeTextStyle(
            useNightMode = useNightMode,
            contentScaleMultiplier = contentScaleMultiplier,
            lineHeightEm = appearanceStyle.study.lineHeightEm(),
            density = density,
        ).also { textStyle ->
            // #region agent log
            agentDebugLog(
                location = "remarkBalloon",
                message = "text style",
                data =
                    mapOf(
                        "sizeDp" to appearanceStyle.study.bodyTextStyle.textSizeDp.toString(),
                        "font" to appearanceStyle.study.bodyTextStyle.fontName,
                        "scale" to contentScaleMultiplier.toString(),
                        "density" to density.density.toString(),
                        "fontScale" to density.fontScale.toString(),
                        "fontPx" to with(density) { textStyle.fontSize.toPx() }.toString(),
                        "lineHeightEm" to appearanceStyle.study.lineHeightEm().toString(),
                    ),
                hypothesisId = "BTS",
            )
            // #endregion
        }
    }
}

private fun StyleTextStyle.toComposeTextStyle(
    useNightMode: Boolean,
    contentScaleMultiplier: Float,
    lineHeightEm: Float,
    density: Density,
): TextStyle {
    // The content scale multiplies the stored size before pixel conversion; for example, 16 at a
    // multiplier of 1.25 becomes 20.
    val scaledSize = textSizeDp * contentScaleMultiplier
    return TextStyle(
        color = color.resolveArgb(useNightMode).toComposeColorFromArgb(),
        fontSize = density.styleFontSize(scaledSize),
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        lineHeight = lineHeightEm.em,
    )
}

/**
 * Timestamps appear only for a remark that already existed. While editing, they show only if at
 * least one date is non-blank; outside editing they always show, and each row then hides itself if
 * its value is blank.
 */
private fun shouldShowRemarkTimestamps(editorState: BibleRemarkEditorState): Boolean =
    editorState.hadExistingRemark &&
        (
            !editorState.isEditing ||
                !editorState.dateCreatedIso.isNullOrBlank() ||
                !editorState.dateModifiedIso.isNullOrBlank()
        )

/**
 * Without geometry or a tip point, the balloon centres on the viewport; for example, a width of
 * 1080 gives 540.
 */
private fun anchorCenterXInViewport(
    anchorGeometry: BibleRemarkAnchorGeometry?,
    viewportWidthPx: Int,
): Float =
    anchorGeometry?.tipInContentSpace?.x
        ?: (viewportWidthPx / 2f)
