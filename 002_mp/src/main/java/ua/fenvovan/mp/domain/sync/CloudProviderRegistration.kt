/*
 * Pairs a cloud provider with its support level on one platform.
 */
package ua.fenvovan.mp.domain.sync

data class CloudProviderRegistration(
    val type: CloudProviderType,
    val support: CloudProviderSupport,
)
