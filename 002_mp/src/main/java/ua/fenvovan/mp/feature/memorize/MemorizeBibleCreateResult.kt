/*
 * Outcome of creating a memorized passage, flagging whether it already existed.
 */
package ua.fenvovan.mp.feature.memorize

data class MemorizeBibleCreateResult(
    val passageId: String,
    val collectionId: String,
    val alreadyExisted: Boolean,
)
