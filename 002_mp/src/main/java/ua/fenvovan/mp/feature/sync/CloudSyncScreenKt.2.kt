package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_copy_error_cd

/**
 * Fixed heading width so that the status column starts at the same x in every row and the rows
 * read as a grid.
 */
private val StatusHeadingColumnWidth = 180.dp

/**
 * One `<heading> | <status>` row of the cloud sync screen.
 *
 * When [isError] the status is shown as an error message; when [copyable] it ends with a
 * "copy" control that invokes [onCopy].
 */
@Composable
private fun StatusGridRow(
  heading: String,
  status: String,
  statusColor: Color,
  copyable: Boolean,
  onCopy: () -> Unit,
  isError: Boolean = false,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
  ) {
    Text(
      text = heading,
      modifier = Modifier.width(StatusHeadingColumnWidth),
      style = MaterialTheme.typography.bodyMedium,
      color = interfaceStyleColors().foreground,
    )
    if (isError) {
      // fill = false lets a short error take only its own width, so the copy button sits right
      // after the text; a long one still wraps instead of pushing the button off. statusColor is
      // not applied here.
      ErrorMessage(
        message = status,
        modifier = Modifier.weight(1f, fill = false),
        style = MaterialTheme.typography.bodyMedium,
      )
    } else {
      // Plain status fills all remaining width, so a copy button, if present, is pinned to the
      // row's end.
      Text(
        text = status,
        modifier = Modifier.weight(1f),
        style = MaterialTheme.typography.bodyMedium,
        color = statusColor,
      )
    }
    if (copyable) {
      SquareIconButton(
        onClick = onCopy,
        icon = FenvoVanIcons.copy,
        contentDescription = stringResource(Res.string.cloud_sync_copy_error_cd),
        tint = interfaceStyleColors().ancillaryText,
      )
    }
  }
}

/**
 * An error message with a separate "copy" control beside it that invokes [onCopy].
 */
@Composable
private fun CopyableErrorText(
  text: String,
  style: TextStyle,
  onCopy: () -> Unit,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
  ) {
    // Same non-filling weight as the error row, keeping the button next to the message.
    ErrorMessage(
      message = text,
      modifier = Modifier.weight(1f, fill = false),
      style = style,
    )
    SquareIconButton(
      onClick = onCopy,
      icon = FenvoVanIcons.copy,
      contentDescription = stringResource(Res.string.cloud_sync_copy_error_cd),
      tint = interfaceStyleColors().ancillaryText,
    )
  }
}
