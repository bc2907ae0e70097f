/*
 * String identifiers for overflow actions, compared by value, not identity.
 */
package ua.fenvovan.mp.feature.style

object AppearanceStyleOverflowActionId {
    const val ADD = "add"
    const val EDIT = "edit"
    const val COPY = "copy"
    const val DELETE = "delete"
    const val RESET = "reset"
}
