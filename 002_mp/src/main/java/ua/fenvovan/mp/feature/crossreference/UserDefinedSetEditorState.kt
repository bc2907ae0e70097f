/*
 * Editor input; isNew makes saveSetEditor create rather than update the set.
 */
package ua.fenvovan.mp.feature.crossreference

data class UserDefinedSetEditorState(
    val isNew: Boolean,
    val abbreviation: String,
    val description: String,
)
