/*
 * Records one file's kind, display path, target path and name after classification.
 */
package ua.fenvovan.mp.domain.importpath

data class ImportClassification(
    val kind: ImportKind,
    val displayRelativePath: String,
    val targetPath: String,
    val fileName: String,
) {
    /**
     * An empty target path makes even a supported kind unsupported.
     */
    val isSupported: Boolean
        get() = kind.isSupported && targetPath.isNotEmpty()
}
