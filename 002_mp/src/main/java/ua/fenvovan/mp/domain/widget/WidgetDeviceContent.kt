/*
 * Keeps the device's widget instances as an immutable list, and each change returns a new copy.
 * Instances are looked up or removed by their own id or by Android app widget id, and withUpserted
 * normalizes an instance before storing it.
 */
package ua.fenvovan.mp.domain.widget

data class WidgetDeviceContent(
    val instances: List<WidgetInstance> = emptyList(),
) {
    fun normalized(): WidgetDeviceContent = copy(instances = instances.map { it.normalized() })

    fun instance(id: String): WidgetInstance? = instances.firstOrNull { it.id == id }

    // Replaces any entry sharing the id or the Android app widget id, then appends the new one.
    fun withUpserted(instance: WidgetInstance): WidgetDeviceContent {
        val normalized = instance.normalized()
        val platformId = normalized.androidAppWidgetId
        val withoutOldIdentity = instances.filterNot {
            // A null platform id matches nothing, so an instance without an Android widget id
            // replaces only the entry with its own id.
            it.id == normalized.id || (platformId != null && it.androidAppWidgetId == platformId)
        }
        // The upserted instance always ends up last in the list.
        return copy(instances = withoutOldIdentity + normalized)
    }

    fun without(id: String): WidgetDeviceContent = copy(instances = instances.filterNot { it.id == id })

    fun withoutAndroidAppWidgetId(appWidgetId: Int): WidgetDeviceContent =
        copy(instances = instances.filterNot { it.androidAppWidgetId == appWidgetId })

    fun byAndroidAppWidgetId(appWidgetId: Int): WidgetInstance? =
        instances.firstOrNull { it.androidAppWidgetId == appWidgetId }
}
