/*
 * Serializable list of a device's widget instances. An absent instances key decodes as an empty
 * list, and conversion each way maps every instance through its DTO mapper.
 */
package ua.fenvovan.mp.data.profile.widget

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.widget.WidgetDeviceContent

@Serializable
data class WidgetDeviceContentDto(
    val instances: List<WidgetInstanceDto> = emptyList(),
) {
    /**
     * Normalization runs after mapping, so callers get the output of normalized().
     */
    fun toDomain(): WidgetDeviceContent = WidgetDeviceContent(
        instances = instances.map { it.toDomain() },
    ).normalized()

    companion object {
        fun from(domain: WidgetDeviceContent): WidgetDeviceContentDto = domain.normalized().let {
            WidgetDeviceContentDto(instances = it.instances.map(WidgetInstanceDto::from))
        }
    }
}
