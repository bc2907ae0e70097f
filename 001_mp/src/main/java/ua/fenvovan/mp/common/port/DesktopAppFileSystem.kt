/*
 * Roots a DesktopDirectoryFileSystem at the per-user application data directory by default.
 */
package ua.fenvovan.mp.common.port

import java.nio.file.Path

class DesktopAppFileSystem(
    appRoot: Path = desktopAppDataDirectory(),
) : DesktopDirectoryFileSystem(appRoot)
