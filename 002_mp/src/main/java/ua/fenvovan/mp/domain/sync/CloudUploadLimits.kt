package ua.fenvovan.mp.domain.sync

/**
 * Cloud upload sizing.
 *
 * Providers offer a simple whole-file upload with a hard ceiling, and a resumable / chunked
 * upload protocol with a larger ceiling. The strategy is always: small files → simple path,
 * large files → chunked.
 */
object CloudUploadLimits {
    /** Google Drive: largest file sent with a simple upload. */
    const val GOOGLE_DRIVE_SIMPLE_MAX_BYTES: Long = 5L * 1024 * 1024

    /** Dropbox: largest file sent with a simple upload. */
    const val DROPBOX_SIMPLE_MAX_BYTES: Long = 8L * 1024 * 1024

    /** OneDrive: largest file sent with a simple upload; larger files go through an upload session. */
    const val ONEDRIVE_SIMPLE_MAX_BYTES: Long = 4L * 1024 * 1024

    /**
     * Розмір одного chunk у chunked upload.
     */
    const val CHUNK_BYTES: Int = 8 * 1024 * 1024

    /**
     * Розмір малого фіксованого локального буфера для chunked upload.
     */
    const val LOCAL_WINDOW_BYTES: Int = 1 * 1024 * 1024
}
