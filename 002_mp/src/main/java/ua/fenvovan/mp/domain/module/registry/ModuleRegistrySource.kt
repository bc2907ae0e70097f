/*
 * Bundles a registry's URL and info URL with a test flag and a default priority of 1.
 */
package ua.fenvovan.mp.domain.module.registry

data class ModuleRegistrySource(
    val url: String,
    val infoUrl: String,
    val test: Boolean = false,
    val priority: Int = 1,
)
