package ua.fenvovan.mp.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties
import kotlin.io.path.createDirectories
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

/**
 * Remembers the main window's size, position and maximized state between runs in a properties
 * file.
 *
 * [rememberRestoredWindowState] seeds the window from the saved state, and [PersistWindowState]
 * saves the same [WindowState] as it changes.
 */
class DesktopWindowStateStore(private val file: Path) {
    /**
     * The most recently captured or restored state; [save] writes it to [file].
     */
    @Volatile
    private var latest: SavedDesktopWindowState? = null

    /**
     * Whether the restored state was maximized; the window is re-maximized once it is shown.
     */
    private var restoredMaximized: Boolean = false

    /**
     * The window currently tracked by [PersistWindowState], or null when there is none; read by
     * [saveNow].
     *
     * @Volatile: written from composition but read from other threads.
     */
    @Volatile
    private var trackedWindow: Frame? = null

    @Composable
    fun rememberRestoredWindowState(): WindowState {
        // Runs once for the lifetime of the composition. It also seeds latest and
        // restoredMaximized; with no saved state the default window state is used.
        val restored = remember {
            // Clamped against the attached displays, which can differ from the ones the saved values
            // were captured on.
            val state = load()?.fittedTo(SavedDesktopWindowState.connectedScreenAreas())
            latest = state
            restoredMaximized = state?.maximized ?: false
            state
        } ?: return rememberWindowState()

        // The floating position and size are passed even when maximized, so un-maximizing returns
        // to them.
        return rememberWindowState(
            placement = if (restored.maximized) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = WindowPosition(restored.x.dp, restored.y.dp),
            size = DpSize(restored.width.dp, restored.height.dp)
        )
    }

    /**
     * Tracks the live [window] into [trackedWindow] and persists its placement whenever it
     * changes. Also re-maximizes the window on the first frame when the restored state was
     * maximized.
     *
     * Debounced so a drag doesn't hammer the disk.
     */
    @Composable
    fun PersistWindowState(windowState: WindowState, window: Frame) {
        DisposableEffect(window) {
            trackedWindow = window
            onDispose {
                // Clears only when it still holds this window, so a window that has taken over in
                // the meantime stays tracked.
                if (trackedWindow === window) trackedWindow = null
            }
        }

        LaunchedEffect(window) {
            if (restoredMaximized) {
                // Waits for the first frame so the window is already shown when its extended state
                // is changed.
                withFrameNanos { }
                if (!window.isMaximized) {
                    // ORs the bits in, so other extended-state bits are kept.
                    window.extendedState = window.extendedState or Frame.MAXIMIZED_BOTH
                }
            }
        }

        // Snapshotted so this fires on the live state as it changes, not once per composition.
        LaunchedEffect(windowState, window) {
            // Only reads of windowState are observed here. A change to the frame's extended state
            // alone does not re-run this block.
            snapshotFlow { captureFrom(windowState, window) }
                .collectLatest { captured ->
                    if (captured == null || captured == latest) return@collectLatest
                    // Recorded before the delay, so an identical capture that follows is skipped
                    // even while this write is still pending.
                    latest = captured
                    // A newer capture cancels this pending write.
                    delay(SAVE_DEBOUNCE_MILLIS)
                    withContext(Dispatchers.IO) { save(captured) }
                }
        }
    }

    /**
     * Captures the current state when it is fit to keep, then writes out the latest state.
     */
    fun saveNow(windowState: WindowState) {
        // When nothing is fit to capture, such as while minimized, the last good state is written
        // instead.
        latest = captureFrom(windowState, trackedWindow) ?: latest
        latest?.let { state ->
            save(state)
        }
    }

    /**
     * The state to persist right now, or null when there is nothing fit to write.
     */
    private fun captureFrom(windowState: WindowState, window: Frame?): SavedDesktopWindowState? {
        // A minimized window has no placement worth keeping.
        if (windowState.isMinimized) return null
        // Nothing is captured while the frame is iconified.
        if (window != null && (window.extendedState and Frame.ICONIFIED) != 0) return null

        val placement = when {
            // The frame's own extended state takes precedence over windowState.placement. This
            // covers maximizing done directly on the frame, as PersistWindowState does on the
            // first frame.
            window?.isMaximized == true -> WindowPlacement.Maximized
            else -> windowState.placement
        }
        val floating = floatingBoundsOf(windowState)
        return when (placement) {
            WindowPlacement.Floating -> floating
            // Keeps the last floating bounds, flagged as maximized.
            WindowPlacement.Maximized -> (latest ?: floating)?.copy(maximized = true)
            // Fullscreen bounds are never kept; the previous state stays as it is, which may be
            // null.
            WindowPlacement.Fullscreen -> latest
        }
    }

    /** The floating rect currently described by [windowState], or null while position or size is unspecified. */
    private fun floatingBoundsOf(windowState: WindowState): SavedDesktopWindowState? {
        val position = windowState.position
        val size = windowState.size
        if (!position.isSpecified || size == DpSize.Unspecified) return null
        return SavedDesktopWindowState(
            x = position.x.value.roundToInt(),
            y = position.y.value.roundToInt(),
            width = size.width.value.roundToInt(),
            height = size.height.value.roundToInt(),
            maximized = false
        )
    }

    private val Frame.isMaximized: Boolean
        get() {
            val state = extendedState
            // Both the horizontal and vertical bits must be set; being maximized in one direction
            // only does not count.
            return state and Frame.MAXIMIZED_BOTH == Frame.MAXIMIZED_BOTH
        }

    fun load(): SavedDesktopWindowState? {
        if (!Files.exists(file)) return null
        return try {
            val properties = Properties()
            file.inputStream().use(properties::load)
            // A missing or non-integer coordinate discards the whole file, while a bad maximized
            // value only falls back to false. A saved width of 150 is rejected by MIN_SIZE.
            SavedDesktopWindowState(
                x = properties.getProperty(KEY_X)?.toIntOrNull() ?: return null,
                y = properties.getProperty(KEY_Y)?.toIntOrNull() ?: return null,
                width = properties.getProperty(KEY_WIDTH)?.toIntOrNull() ?: return null,
                height = properties.getProperty(KEY_HEIGHT)?.toIntOrNull() ?: return null,
                maximized = properties.getProperty(KEY_MAXIMIZED)?.toBooleanStrictOrNull() ?: false
            ).takeIf { it.width >= MIN_SIZE && it.height >= MIN_SIZE }
        } catch (_: IOException) {
            // An unreadable file just means the window goes back to the default placement.
            null
        } catch (_: IllegalArgumentException) {
            // A malformed escape sequence in the file lands here via Properties.load — it throws
            // IllegalArgumentException, not IOException.
            null
        }
    }

    /**
     * Serialises the debounced IO-thread save and saveNow, which share the same temp file.
     */
    @Synchronized
    fun save(state: SavedDesktopWindowState) {
        try {
            file.parent.createDirectories()
            val properties = Properties().apply {
                setProperty(KEY_X, state.x.toString())
                setProperty(KEY_Y, state.y.toString())
                setProperty(KEY_WIDTH, state.width.toString())
                setProperty(KEY_HEIGHT, state.height.toString())
                setProperty(KEY_MAXIMIZED, state.maximized.toString())
            }
            // Write to a sibling temp file and move it into place, so an interrupted write cannot
            // leave a truncated file behind.
            val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
            temp.outputStream().use { properties.store(it, null) }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: IOException) {
            // Losing window state must never stop the application from running.
        }
    }

    /**
     * Saved window bounds, and whether the window was maximized.
     */
    data class SavedDesktopWindowState(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
        val maximized: Boolean
    ) {
        /**
         * Clamps this state onto the connected displays: onto the screen that shows most of the
         * window, or centred on the first screen when the window is off all of them. The size is
         * confined to that screen.
         */
        fun fittedTo(screenAreas: List<Rectangle>): SavedDesktopWindowState {
            if (screenAreas.isEmpty()) return this

            val window = Rectangle(x, y, width, height)
            val visibleOn = screenAreas.map { screen -> visibleArea(window, screen) }
            // Cannot fail on an empty list because of the check above. On a tie, the first screen
            // wins.
            val best = visibleOn.indices.maxBy { visibleOn[it] }
            // With no overlap on any screen, the window goes to the first area, which
            // connectedScreenAreas puts as the primary display.
            val offScreen = visibleOn[best] == 0L
            val target = screenAreas[if (offScreen) 0 else best]

            val fittedWidth = width.coerceAtMost(target.width)
            val fittedHeight = height.coerceAtMost(target.height)
            return copy(
                x = if (offScreen) {
                    // On a 1920-wide area at x 0, an 800-wide window lands at x 560. A 2500-wide
                    // window is cut to 1920 and lands at 0.
                    target.x + (target.width - fittedWidth) / 2
                } else {
                    // The range is never inverted because fittedWidth is at most target.width. For
                    // example, x 1500 with width 800 on a 0..1920 area becomes 1120.
                    x.coerceIn(target.x, target.x + target.width - fittedWidth)
                },
                y = if (offScreen) {
                    target.y + (target.height - fittedHeight) / 2
                } else {
                    y.coerceIn(target.y, target.y + target.height - fittedHeight)
                },
                width = fittedWidth,
                height = fittedHeight
            )
        }

        private fun visibleArea(window: Rectangle, screen: Rectangle): Long {
            val overlap = window.intersection(screen)
            // The product is computed in Long so large rectangles cannot overflow Int.
            return if (overlap.isEmpty) 0L else overlap.width.toLong() * overlap.height
        }

        companion object {
            /**
             * Usable (insets-adjusted) area of every attached display, primary display first.
             */
            fun connectedScreenAreas(): List<Rectangle> {
                // With no displays, fittedTo leaves the saved state unchanged.
                if (GraphicsEnvironment.isHeadless()) return emptyList()
                val environment = GraphicsEnvironment.getLocalGraphicsEnvironment()
                val primary = environment.defaultScreenDevice
                val toolkit = Toolkit.getDefaultToolkit()
                // The sort is stable, so the primary display comes first and the others keep their
                // order.
                return environment.screenDevices
                    .sortedByDescending { it == primary }
                    .map { device ->
                        val configuration = device.defaultConfiguration
                        val bounds = configuration.bounds
                        val insets = toolkit.getScreenInsets(configuration)
                        Rectangle(
                            bounds.x + insets.left,
                            bounds.y + insets.top,
                            bounds.width - insets.left - insets.right,
                            bounds.height - insets.top - insets.bottom
                        )
                    }
            }
        }
    }

    companion object {
        const val RELATIVE_PATH: String = "device/desktop_window.device.properties"

        private const val KEY_X = "x"
        private const val KEY_Y = "y"
        private const val KEY_WIDTH = "width"
        private const val KEY_HEIGHT = "height"
        private const val KEY_MAXIMIZED = "maximized"

        /** Saved states smaller than this in either dimension are ignored. */
        private const val MIN_SIZE = 200

        /** Delay before a changed state is written. */
        private const val SAVE_DEBOUNCE_MILLIS = 500L
    }
}
