// Members of AppGraph kept out of the desktop build: the Android entry (a PlatformContext turned
// into AppDependencies) and the Android asset bundle import folder.
// The lines stay in a comment, so this file declares no second AppGraph.
package ua.fenvovan.mp.di

/*
class AppGraph(
    private val dependencies: AppDependencies,
) {
    /**
     * Each graph gets its own invalidation bus unless one is supplied.
     */
    constructor(
        platformContext: PlatformContext,
        widgetContentPublisher: WidgetContentPublisher? = null,
        moduleCacheInvalidationBus: ModuleCacheInvalidationBus = ModuleCacheInvalidationBus(),
    ) : this(platformContext.toAppDependencies(widgetContentPublisher, moduleCacheInvalidationBus))

    fun assetBundleImportDir(): AssetBundleDest {
        return ua.fenvovan.mp.data.module.bundle.AssetBundleImportDest("/Bibles/")
    }
}
*/
