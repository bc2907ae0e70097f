/*
 * Declares the static native functions the bridge forwards to; the library must be loaded before
 * any of them is called, otherwise the JVM raises UnsatisfiedLinkError.
 */
package ua.fenvovan.mp.common.port

import kotlin.jvm.JvmStatic

/**
 * JNI declarations backed by `libFenvoVanICloud.dylib`.
 */
object MacICloudJni {

    @JvmStatic
    external fun nativeResolveRoot(containerId: String, createIfMissing: Boolean): String?

    @JvmStatic
    external fun nativeListFiles(rootPath: String): Array<String>

    @JvmStatic
    external fun nativeReadFile(absolutePath: String): ByteArray

    /**
     * A nullable timestamp is passed as a plain long plus the hasModifiedAt flag.
     */
    @JvmStatic
    external fun nativeWriteFile(
        absolutePath: String,
        data: ByteArray,
        modifiedAtMillis: Long,
        hasModifiedAt: Boolean,
    )

    @JvmStatic
    external fun nativeDeleteFile(absolutePath: String)

    @JvmStatic
    external fun nativeStartDownload(absolutePath: String)
}
