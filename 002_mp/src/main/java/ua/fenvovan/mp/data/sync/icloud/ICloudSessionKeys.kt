package ua.fenvovan.mp.data.sync.icloud

/**
 * Settings keys for the iCloud session state.
 */
object ICloudSessionKeys {
    /** Whether iCloud is connected. */
    const val KEY_CONNECTED = "icloud.connected"

    /** Label of the connected iCloud account. */
    const val KEY_ACCOUNT_LABEL = "icloud.account_label"
}
