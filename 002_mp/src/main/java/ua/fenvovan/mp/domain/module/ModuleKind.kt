package ua.fenvovan.mp.domain.module

/**
 * App-facing module families.
 *
 * @property isDownloadedDuringInitialSetup Whether this kind is downloaded during initial setup.
 *                                          All kinds except devotions are.
 * @property isOfferedInModuleManagement Whether this kind appears in module management lists.
 *                                       Devotions are omitted.
 */
enum class ModuleKind {
    BIBLE,
    DICTIONARY,
    SUBHEADINGS,
    CROSS_REFERENCES,
    COMMENTARY,
    READING_PLAN,
    BUNDLE,
    DEVOTION,
    ;

    /**
     * Both flags exclude only DEVOTION, and BUNDLE is included in both.
     */
    val isOfferedInModuleManagement: Boolean
        get() = this != DEVOTION

    val isDownloadedDuringInitialSetup: Boolean
        get() = this != DEVOTION

    /**
     * Both lists follow declaration order, so reordering the constants reorders them.
     */
    companion object {
        /** Kinds listed in module management UI. */
        val moduleManagementKinds: List<ModuleKind> = entries.filter { it.isOfferedInModuleManagement }

        /** Kinds downloaded during initial module setup. */
        val initialDownloadKinds: List<ModuleKind> = entries.filter { it.isDownloadedDuringInitialSetup }
    }
}
