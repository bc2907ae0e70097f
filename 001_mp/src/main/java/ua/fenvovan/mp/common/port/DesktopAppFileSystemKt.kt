/*
 * Normalizes slash-separated relative paths and picks per-user data and cache directories from
 * os.name, environment variables and user.home. Both directory functions try macOS, then Windows,
 * then an XDG-style layout, and normalize the path they return.
 */
package ua.fenvovan.mp.common.port

import java.nio.file.Path
import java.util.Locale

/**
 * Trims, strips leading slashes and drops blank segments, then rejects dot segments; e.g. " /a//b/
 * " gives "a/b", while "a/../b" throws IllegalArgumentException.
 */
internal fun String.toRelativeAppPath(): String {
    val normalized = trim().trimStart('/')
    if (normalized.isBlank()) return ""
    val parts = normalized.split('/').filter { it.isNotBlank() }
    require(parts.none { it == "." || it == ".." }) { "Unsupported path: $this" }
    return parts.joinToString("/")
}

internal fun desktopAppDataDirectory(): Path {
    // The branches are tested in order, so any os.name containing "mac" takes the macOS path
    // before the "win" check runs.
    val osName = System.getProperty("os.name").lowercase(Locale.ROOT)
    return when {
        osName.contains("mac") -> Path.of(
            System.getProperty("user.home"),
            "Library",
            "Application Support",
            "FenvoVan MP",
        )
        osName.contains("win") -> {
            val appData = System.getenv("APPDATA") ?: System.getProperty("user.home")
            Path.of(appData, "FenvoVan MP")
        }
        else -> {
            // When XDG_DATA_HOME is unset, the fallback is ~/.local/share under the user's home.
            val xdgDataHome = System.getenv("XDG_DATA_HOME") ?: Path.of(
                System.getProperty("user.home"),
                ".local",
                "share",
            ).toString()
            Path.of(xdgDataHome, "fenvovan-mp")
        }
    }.normalize()
}

internal fun desktopCacheDirectory(): Path {
    val osName = System.getProperty("os.name").lowercase(Locale.ROOT)
    return when {
        osName.contains("mac") -> Path.of(
            System.getProperty("user.home"),
            "Library",
            "Caches",
            "FenvoVan MP",
        )
        osName.contains("win") -> {
            // Prefers LOCALAPPDATA, then APPDATA, then the home directory, with a Cache folder
            // under the app folder.
            val localAppData = System.getenv("LOCALAPPDATA")
                ?: System.getenv("APPDATA")
                ?: System.getProperty("user.home")
            Path.of(localAppData, "FenvoVan MP", "Cache")
        }
        else -> {
            val xdgCacheHome = System.getenv("XDG_CACHE_HOME") ?: Path.of(
                System.getProperty("user.home"),
                ".cache",
            ).toString()
            Path.of(xdgCacheHome, "fenvovan-mp")
        }
    }.normalize()
}
