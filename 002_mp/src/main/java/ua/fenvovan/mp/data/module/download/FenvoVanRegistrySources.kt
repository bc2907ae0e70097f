/*
 * Lists the built-in production and test registry sources as ZIP registry URL, info URL, test flag
 * and priority. The repository falls back to them only when no persisted, cached-JSON or legacy
 * sources fit the active mode, and tries them by ascending priority.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource

object FenvoVanRegistrySources {
    /**
     * After the stable sort, the five priority-1 entries are tried in list order, and the first
     * entry, with priority 2, is tried last.
     */
    val production: List<ModuleRegistrySource> = listOf(
        ModuleRegistrySource(
            "https://cloud-share.example/s/placeholder-a/registry.zip",
            "https://cloud-share.example/s/placeholder-b/registry_info.json",
            false,
            2,
        ),
        ModuleRegistrySource(
            "http://primary-repo.example/repository/registry/registry.zip",
            "http://primary-repo.example/repository/registry/registry_info.json",
            false,
            1,
        ),
        ModuleRegistrySource(
            "http://mirror-one.example/registry.zip",
            "http://mirror-one.example/registry_info.json",
            false,
            1,
        ),
        ModuleRegistrySource(
            "http://mirror-two.example/registry.zip",
            "http://mirror-two.example/registry_info.json",
            false,
            1,
        ),
        ModuleRegistrySource(
            "http://mirror-three.example/registry.zip",
            "http://mirror-three.example/registry_info.json",
            false,
            1,
        ),
        ModuleRegistrySource(
            "http://mirror-four.example/registry.zip",
            "http://mirror-four.example/registry_info.json",
            false,
            1,
        ),
    )

    /**
     * Test entries are used only when every configured source is a test source.
     */
    val test: List<ModuleRegistrySource> = listOf(
        ModuleRegistrySource(
            "http://primary-repo.example/repository/registry/registry_test.zip",
            "http://primary-repo.example/repository/registry/registry_test_info.json",
            true,
            1,
        ),
    )
}
