package ua.fenvovan.mp.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.awt.Taskbar
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.system.exitProcess

import org.jetbrains.skia.Image

import ua.fenvovan.mp.app.FenvoVanApp
import ua.fenvovan.mp.common.port.DesktopAppRestarter
import ua.fenvovan.mp.common.port.desktopAppDataDirectory
import ua.fenvovan.mp.di.AppGraph
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.widget.WidgetInstance
import ua.fenvovan.mp.feature.shortcut.dispatchFrequentActionHardwareKeyEvent
import ua.fenvovan.mp.feature.widget.WidgetCompactHost
import ua.fenvovan.mp.feature.widget.WidgetPane
import ua.fenvovan.mp.feature.widget.WidgetSettingsHost

private const val APP_NAME = "FenvoVan MP"

private const val APP_ICON_RESOURCE = "FenvoVan-mp.png"

fun main(args: Array<String>) {
    // Set before any AWT or Compose window starts, because the name is read when the toolkit
    // initializes.
    System.setProperty("apple.awt.application.name", APP_NAME)
    useAppIconInDockWhenUnbundled()

    // Created outside application{} so a requested relaunch can run after the
    // application loop has finished.
    val appRestarter = DesktopAppRestarter()

    // exitProcessOnExit is false so control returns here once the last window closes; otherwise
    // the process would end inside application{} and a requested relaunch would never run.
    application(exitProcessOnExit = false) {
        val exitCurrentDesktopProcess = {
            exitApplication()
        }
        DesktopApplication(args, appRestarter, exitCurrentDesktopProcess)
    }

    appRestarter.relaunchIfRequested()
    // The loop no longer ends the process, so it is ended here whether or not a relaunch was
    // started.
    exitProcess(0)
}

@Composable
private fun DesktopApplication(
    args: Array<String>,
    appRestarter: DesktopAppRestarter,
    exitApplication: () -> Unit,
) {
    // Load icon once so whichever window is shown reuses the same painter instance.
    val appIcon = remember { loadAppIcon() }

    // Hidden by the restarter when the app is cleared for a restart.
    var windowVisible by remember { mutableStateOf(true) }
    // The restarter gets its callbacks before the graph that receives it is built, and remember
    // keeps both to one instance per composition.
    val currentAppGraph = remember {
        appRestarter.attach(
            hideWindows = { windowVisible = false },
            exitApplication = exitApplication,
        )
        createDesktopAppGraph(
            onExit = exitApplication,
            appRestarter = appRestarter,
        )
    }
    // The flag may appear at any position among the arguments.
    if (args.contains("--widget")) {
        // Widget window: resolves (or lazily creates) a WidgetInstance from
        // deviceAppState.widgets.instances and renders it compactly.
        DesktopWidgetWindow(
            appGraph = currentAppGraph,
            appIcon = appIcon,
            onClose = { exitApplication() },
        )
    } else {
        // Restore persisted window geometry across sessions from a desktop
        // device file under the app data directory.
        val windowStateStore = remember {
            DesktopWindowStateStore(
                desktopAppDataDirectory()
                    .resolve("device/desktop_window.device.properties"),
            )
        }
        val windowState = windowStateStore.rememberRestoredWindowState()
        Window(
            onCloseRequest = {
                // Ask for exit confirmation when it is enabled before exiting.
                currentAppGraph.systemExitConfirmation.request {
                    // Force a final snapshot before terminating so the
                    // current rect is recorded even if resize/move events
                    // were not yet flushed to disk.
                    windowStateStore.saveNow(windowState)
                    // Runs only after the confirmation callback fires, so a declined exit keeps
                    // the app running.
                    currentAppGraph.exitApp()
                }
            },
            state = windowState,
            visible = windowVisible,
            title = APP_NAME,
            icon = appIcon,
            // Dispatch frequent-action shortcuts before the focused
            // descendant gets the key event.
            onPreviewKeyEvent = { keyEvent -> dispatchFrequentActionHardwareKeyEvent(keyEvent) },
        ) {
            windowStateStore.PersistWindowState(windowState, window)
            // The desktop window stays composed on minimize, so push the app to
            // background explicitly and resume sync when it comes back.
            // Background handling is skipped while restarting.
            ObserveDesktopWindowMovedToBackground(window) {
                if (appRestarter.isRestarting) return@ObserveDesktopWindowMovedToBackground
                currentAppGraph.persistWorkspaceStateBeforeSuspend()
                currentAppGraph.syncCoordinator.onAppMovedToBackground()
            }
            ObserveDesktopWindowBecameForeground(
                window,
                currentAppGraph.syncCoordinator::onAppBecameForeground,
            )

            FenvoVanApp(
                appGraph = currentAppGraph,
            )
        }
    }
}

// Compact standalone widget window: renders the first persisted WidgetInstance,
// or creates one on first launch.
@Composable
private fun DesktopWidgetWindow(
    appGraph: AppGraph,
    appIcon: BitmapPainter,
    onClose: () -> Unit,
) {
    var instanceId by remember { mutableStateOf<String?>(null) }
    // Set by the widget's settings button; cleared when the settings are dismissed.
    var settingsOpen by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val current = appGraph.deviceAppStateRepository.ensureDeviceAppState(appGraph.now())
        // Only the first stored instance is shown; any others are left untouched.
        val existing = current.widgets.instances.firstOrNull()
        if (existing != null) {
            instanceId = existing.id
        } else {
            val created = WidgetInstance(WidgetInstance.newId()).normalized()
            val updated = current.copy(
                updatedAt = appGraph.now(),
                widgets = current.widgets.withUpserted(created),
            )
            // The new instance is saved before its id is published, so a later launch finds it
            // instead of creating another.
            appGraph.deviceAppStateRepository.saveDeviceAppState(state = updated, now = appGraph.now())
            instanceId = created.id
        }
    }

    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(size = DpSize(360.dp, 160.dp)),
        title = "FenvoVan Widget",
        icon = appIcon,
        alwaysOnTop = true,
    ) {
        // Copied to a local so the null check smart-casts; the delegated state cannot be
        // smart-cast.
        val id = instanceId
        if (id != null) {
            // Keyed on settingsOpen, so closing the settings refreshes the widget with what was saved.
            key(settingsOpen) {
                WidgetCompactHost(
                    widgetController = appGraph.widgetController,
                    instanceId = id,
                    onOpenSettings = { settingsOpen = true },
                )
            }
        } else {
            // Instance not resolved yet: fall back to the generic pane.
            WidgetPane(snapshot = null, useNightColors = isSystemInDarkTheme())
        }
    }
    val settingsInstanceId = instanceId
    if (settingsOpen && settingsInstanceId != null) {
        Window(
            onCloseRequest = { settingsOpen = false },
            state = rememberWindowState(size = DpSize(480.dp, 720.dp)),
            title = "FenvoVan Widget",
            icon = appIcon,
        ) {
            WidgetSettingsHost(
                dependencies = appGraph.workspaceScreenDependencies.widgetSettings,
                hostSize = LocalWindowInfo.current.containerSize,
                instanceId = settingsInstanceId,
                useNightColors = isSystemInDarkTheme(),
                onDismissOk = { settingsOpen = false },
                onDismissCancel = { settingsOpen = false },
            )
        }
    }
}

private fun loadAppIcon(): BitmapPainter =
    BitmapPainter(Image.makeFromEncoded(readAppIconBytes()).toComposeImageBitmap())

private fun readAppIconBytes(): ByteArray {
    val iconResource = Thread.currentThread().contextClassLoader
        .getResourceAsStream(APP_ICON_RESOURCE)
        ?: error("Desktop app icon resource is missing.")
    return iconResource.use { it.readBytes() }
}

private fun useAppIconInDockWhenUnbundled() {
    // The jpackage launcher sets this property, and a bundle carries its own icon, so only
    // unbundled runs replace the Dock icon.
    if (System.getProperty("jpackage.app-path") != null) return
    if (!Taskbar.isTaskbarSupported()) return

    val taskbar = Taskbar.getTaskbar()
    if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) return

    // ImageIO.read returns null when no reader can decode the bytes; the default icon is then
    // kept.
    val icon = ByteArrayInputStream(readAppIconBytes()).use(ImageIO::read) ?: return
    taskbar.iconImage = icon
}
