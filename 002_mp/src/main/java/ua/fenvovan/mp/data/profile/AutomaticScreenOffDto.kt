/*
 * Carries the automatic screen-off setting in serialized form and converts it to and from the
 * domain AutomaticScreenOff. Values pass through normalized() in both directions.
 */
package ua.fenvovan.mp.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff

/**
 * When keys are missing, decoding uses the defaults: use_system_default true and minutes 5.
 */
@Serializable
data class AutomaticScreenOffDto(
    @SerialName("use_system_default")
    val useSystemDefault: Boolean = true,
    val minutes: Int = 5,
) {
    /**
     * Normalizing after decoding means the domain gets stored values only in the form normalized()
     * returns.
     */
    fun toDomain(): AutomaticScreenOff = AutomaticScreenOff(
        useSystemDefault = useSystemDefault,
        minutes = minutes,
    ).normalized()

    companion object {
        fun from(domain: AutomaticScreenOff): AutomaticScreenOffDto {
            val normalized = domain.normalized()
            return AutomaticScreenOffDto(
                useSystemDefault = normalized.useSystemDefault,
                minutes = normalized.minutes,
            )
        }
    }
}
