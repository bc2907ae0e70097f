/*
 * Maps the book layout setting between its serialized names, "list" and "grid", and the domain
 * enum, one constant to one.
 */
package ua.fenvovan.mp.data.profile.bible.position

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout

@Serializable
enum class BiblePositionBookLayoutDto {
    @SerialName("list") LIST,
    @SerialName("grid") GRID;

    /**
     * Both when expressions are exhaustive, so a new constant on either enum fails compilation
     * until it is mapped here.
     */
    fun toDomain(): BiblePositionBookLayout = when (this) {
        LIST -> BiblePositionBookLayout.LIST
        GRID -> BiblePositionBookLayout.GRID
    }

    companion object {
        fun from(domain: BiblePositionBookLayout): BiblePositionBookLayoutDto = when (domain) {
            BiblePositionBookLayout.LIST -> LIST
            BiblePositionBookLayout.GRID -> GRID
        }
    }
}
