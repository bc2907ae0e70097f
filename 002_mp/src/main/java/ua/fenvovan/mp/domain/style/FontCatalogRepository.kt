/*
 * Declares a single suspend call that lists available font names.
 */
package ua.fenvovan.mp.domain.style

interface FontCatalogRepository {
    suspend fun listAvailableFontNames(): List<String>
}
