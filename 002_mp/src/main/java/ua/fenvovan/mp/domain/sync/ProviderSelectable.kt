/*
 * Sets the chosen cloud provider and reads it back, null if none.
 */
package ua.fenvovan.mp.domain.sync

interface ProviderSelectable {
    fun selectProvider(type: CloudProviderType)

    fun selectedProviderType(): CloudProviderType?
}
