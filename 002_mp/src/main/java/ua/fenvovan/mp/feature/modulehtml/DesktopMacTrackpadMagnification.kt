/*
 * On macOS, attaches a trackpad pinch listener to the focused window's root pane by reflecting on
 * com.apple.eawt event classes, and reports each gesture as a zoom factor. install makes one
 * attempt and returns a closer that detaches the listener, or null when the platform, the classes
 * or a focused root pane are missing, or when any step throws. installLater repeats install on the
 * Swing event thread until it succeeds or its retries run out. It shares a closed flag and the
 * installed closer between the retry closure and the handle it returns, so closing stops further
 * attempts and detaches whatever was attached.
 */
package ua.fenvovan.mp.feature.modulehtml

import java.awt.KeyboardFocusManager
import java.awt.Window
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Locale
import javax.swing.JComponent
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

internal object DesktopMacTrackpadMagnification {
    fun isMacOs(): Boolean {
        // A missing os.name property becomes an empty string, so the check returns false.
        val name = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT)
        return name.contains("mac") || name.contains("darwin")
    }

    fun install(onZoomFactor: (Float) -> Unit): AutoCloseable? {
        if (!isMacOs()) return null
        return try {
            val gestureUtilitiesClass = Class.forName("com.apple.eawt.event.GestureUtilities")
            val gestureListenerClass = Class.forName("com.apple.eawt.event.GestureListener")
            val magnificationListenerClass = Class.forName("com.apple.eawt.event.MagnificationListener")
            // With no focused or active window yet, this returns null, which installLater treats
            // as a reason to retry.
            val rootPane = focusedRootPane() ?: return null
            val listener =
                Proxy.newProxyInstance(
                    magnificationListenerClass.classLoader,
                    arrayOf(magnificationListenerClass),
                    InvocationHandler { _, method, args ->
                        if (method.name == "magnify" && args != null && args.isNotEmpty()) {
                            val event = args[0]
                            val magnification =
                                event.javaClass
                                    .getMethod("getMagnification")
                                    .invoke(event) as Double
                            // Magnification is a change relative to 1, so 0.1 reports a factor of
                            // 1.1 and -0.2 reports 0.8.
                            onZoomFactor(1f + magnification.toFloat())
                            runCatching { event.javaClass.getMethod("consume").invoke(event) }
                        }
                        null
                    },
                )
            gestureUtilitiesClass
                .getMethod(
                    "addGestureListenerTo",
                    JComponent::class.java,
                    gestureListenerClass,
                ).invoke(null, rootPane, listener)
            AutoCloseable {
                runCatching {
                    gestureUtilitiesClass
                        .getMethod(
                            "removeGestureListenerFrom",
                            JComponent::class.java,
                            gestureListenerClass,
                        ).invoke(null, rootPane, listener)
                }
            }
        } catch (_: Throwable) {
            // Any failure, such as the classes being absent, is reported the same way as an
            // unsupported platform.
            null
        }
    }

    /**
     * Retries [install] on the Swing event thread until the focused window's root pane is available.
     */
    fun installLater(onZoomFactor: (Float) -> Unit): AutoCloseable {
        var closed = false
        var installed: AutoCloseable? = null

        fun attempt(remaining: Int) {
            if (closed) return
            installed = install(onZoomFactor)
            if (installed != null) {
                // If closing happened while install ran, the new listener is detached at once.
                if (closed) {
                    installed?.close()
                    installed = null
                }
                return
            }
            if (remaining <= 0) return
            SwingUtilities.invokeLater { attempt(remaining - 1) }
        }

        // Starting at 10 allows up to 11 install calls, each queued behind pending Swing events.
        SwingUtilities.invokeLater { attempt(10) }
        return AutoCloseable {
            closed = true
            installed?.close()
            installed = null
        }
    }

    private fun focusedRootPane(): JComponent? {
        val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        val window: Window = focusManager.focusedWindow ?: focusManager.activeWindow ?: return null
        return (window as? RootPaneContainer)?.rootPane
    }
}
