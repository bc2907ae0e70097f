package ua.fenvovan.mp.common.port

import java.nio.file.Path

/**
 * Rooted at the per-OS cache directory unless another root is passed.
 */
class DesktopCacheFileSystem(
    appRoot: Path = desktopCacheDirectory(),
) : DesktopDirectoryFileSystem(appRoot)
