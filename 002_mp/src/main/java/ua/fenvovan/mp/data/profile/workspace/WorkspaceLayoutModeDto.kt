/*
 * Lists the workspace layout modes, which kotlinx serialization reads and writes as the lowercase
 * strings given in SerialName.
 */
package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WorkspaceLayoutModeDto {
    @SerialName("adaptive") ADAPTIVE,
    @SerialName("columns") COLUMNS,
    @SerialName("rows") ROWS,
    @SerialName("freeform") FREEFORM,
}
