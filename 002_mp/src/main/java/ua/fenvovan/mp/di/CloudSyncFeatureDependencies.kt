/*
 * Carries the cloud-sync view model factory, which takes a provider id, start destination and
 * opening event, plus two helpers with defaults.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.sync.CloudSyncUiEvent
import ua.fenvovan.mp.feature.sync.CloudSyncViewModel

data class CloudSyncFeatureDependencies(
    val viewModel: (providerId: String, startDestination: String, initialEvent: CloudSyncUiEvent.Open) ->
    CloudSyncViewModel,
    val readDurablePreferredProviderId: () -> String? = { null },
    val formatDateTime: (Long) -> String = { timestamp -> timestamp.toString() },
)
