/*
 * One collection row for a list, carrying its passage count.
 */
package ua.fenvovan.mp.feature.memorize

data class MemorizeCollectionListItem(
    val id: String,
    val name: String,
    val passageCount: Int,
)
