/*
 * One listed bundle file as displayed: name, optional description, presence flag.
 */
package ua.fenvovan.mp.domain.module.bundle

data class BundleContentsEntry(
    val displayName: String,
    val description: String = "",
    val present: Boolean
)
