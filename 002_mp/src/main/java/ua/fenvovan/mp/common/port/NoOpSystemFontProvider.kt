package ua.fenvovan.mp.common.port

/**
 * Knows no system fonts.
 */
class NoOpSystemFontProvider : SystemFontProvider {
    override suspend fun listSystemFontNames(): List<String> = emptyList()
}
