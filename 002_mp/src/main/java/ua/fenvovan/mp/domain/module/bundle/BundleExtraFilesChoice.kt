/*
 * ALL touches every extra file; UNMODIFIED spares modified extra paths.
 */
package ua.fenvovan.mp.domain.module.bundle

enum class BundleExtraFilesChoice {
    ALL,
    UNMODIFIED,
}
