/*
 * Three filter options for listing modules by download or local availability.
 */
package ua.fenvovan.mp.feature.module

enum class ModuleManagementAvailabilityFilter {
    ALL,
    NOT_DOWNLOADED_ONLY,
    LOCALLY_AVAILABLE_ONLY,
}
