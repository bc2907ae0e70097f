/*
 * Holds the preference key under which the selected cloud provider is stored.
 */
package ua.fenvovan.mp.domain.sync

object CloudSyncPreferenceKeys {
    const val SELECTED_PROVIDER = "cloud.sync.selected_provider"
}
