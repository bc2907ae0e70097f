/*
 * Renders one notification as a full-width banner whose colours follow its severity, showing its
 * title, its body and a right-aligned row of text buttons. Every button, including the fallback
 * dismiss button, reports only an action id string through the single onAction callback, so the
 * caller decides what each id does. The banner keeps no state of its own and draws only from the
 * notification passed in.
 */
package ua.fenvovan.mp.common.ui.notification

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.notification.ActableNotification
import ua.fenvovan.mp.domain.notification.ActableNotificationSeverity
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.actable_notification_dismiss

@Composable
fun ActableNotificationBanner(
    notification: ActableNotification,
    onAction: (actionId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val styleColors = interfaceStyleColors()
    // Each severity maps to a pair of theme colours: ERROR gives the destructive background with
    // the destructive foreground, while INFO and WARNING differ only in background.
    val background = when (notification.severity) {
        ActableNotificationSeverity.INFO -> styleColors.panelBackground
        ActableNotificationSeverity.WARNING -> styleColors.selectionBackground
        ActableNotificationSeverity.ERROR -> styleColors.destructiveActionBackground
    }
    // The same foreground tints the title, the body and the button labels, so all text uses the
    // colour paired with the chosen background.
    val foreground = when (notification.severity) {
        ActableNotificationSeverity.INFO -> styleColors.foreground
        ActableNotificationSeverity.WARNING -> styleColors.foreground
        ActableNotificationSeverity.ERROR -> styleColors.destructiveActionForeground
    }
    val dismiss = stringResource(Res.string.actable_notification_dismiss)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(
            text = notification.title,
            color = foreground,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = notification.body,
            color = foreground,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Arrangement.End pushes the buttons to the right edge in the order the notification lists
        // its actions, with dismiss last when it is added.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            notification.actions.forEach { action ->
                TextButton(onClick = { onAction(action.id) }, colors = ButtonDefaults.textButtonColors(contentColor = foreground)) {
                    Text(action.label)
                }
            }
            // Offer a dismiss button unless the notification already provides one
            if (notification.actions.none { it.id == "dismiss" }) {
                // The built-in button sends the literal id "dismiss", so the caller cannot tell it
                // apart from a dismiss action supplied by the notification and should handle both
                // the same way.
                TextButton(onClick = { onAction("dismiss") }, colors = ButtonDefaults.textButtonColors(contentColor = foreground)) {
                    Text(dismiss)
                }
            }
        }
    }
}
