/*
 * Stores the selection tab under the lowercase names "list" and "set", and maps it one-to-one to
 * and from the domain enum.
 */
package ua.fenvovan.mp.data.profile.moduleselection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSelectionTab

@Serializable
enum class ModuleSelectionTabDto {
    @SerialName("list") LIST,
    @SerialName("set") SET;

    fun toDomain(): ModuleSelectionTab = when (this) {
        LIST -> ModuleSelectionTab.LIST
        SET -> ModuleSelectionTab.SET
    }

    companion object {
        /**
         * Because this when has no else branch, adding a domain tab stops it compiling until the
         * new tab is mapped here.
         */
        fun from(domain: ModuleSelectionTab): ModuleSelectionTabDto = when (domain) {
            ModuleSelectionTab.LIST -> LIST
            ModuleSelectionTab.SET -> SET
        }
    }
}
