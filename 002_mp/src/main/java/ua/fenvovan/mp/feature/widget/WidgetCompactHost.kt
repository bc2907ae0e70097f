/*
 * Shows the widget pane inside the app and keeps one nullable snapshot per instance id as Compose
 * state. A launched effect fills that state from the controller's refresh. The next and previous
 * callbacks launch coroutines that overwrite it with the controller's advance or retreat result.
 * The pane shows null until the first load returns.
 */
package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.widget.WidgetController
import ua.fenvovan.mp.domain.widget.WidgetSnapshot

/**
 * In-app compact host for the widget: shows a [WidgetPane] on a surface.
 *
 * The snapshot is loaded from [WidgetController] for [instanceId] and is
 * replaced by the controller's result after each advance / retreat.
 * [onOpenTap], when given, receives the currently shown snapshot.
 */
@Composable
fun WidgetCompactHost(
    widgetController: WidgetController,
    instanceId: String,
    onOpenSettings: (() -> Unit)? = null,
    onOpenTap: ((WidgetSnapshot) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Keyed on instanceId, so switching instances discards the old snapshot and the pane sees null
    // again until refresh returns.
    var snapshot by remember(instanceId) { mutableStateOf<WidgetSnapshot?>(null) }
    val scope = rememberCoroutineScope()
    val isDark = isSystemInDarkTheme()

    // Runs again only when instanceId changes, so a recomposition with the same id does not
    // reload.
    LaunchedEffect(instanceId) {
        snapshot = widgetController.refresh(instanceId)
    }

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // Uses the composition-bound scope, so the suspend call runs after the click but is
        // cancelled when this host leaves composition.
        val onAdvance: () -> Unit = {
            scope.launch { snapshot = widgetController.advance(instanceId) }
        }
        val onRetreat: () -> Unit = {
            scope.launch { snapshot = widgetController.retreat(instanceId) }
        }

        // onTap stays null when onOpenTap is absent; otherwise taps before any snapshot has loaded
        // do nothing.
        WidgetPane(
            snapshot = snapshot,
            useNightColors = isDark,
            onNext = onAdvance,
            onPrevious = onRetreat,
            onSettings = onOpenSettings,
            onTap = onOpenTap?.let { handler ->
                { snapshot?.let { handler(it) } }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
        )
    }
}
