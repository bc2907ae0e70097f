/*
 * Lists the three module actions an operation can perform: download, update and delete.
 */
package ua.fenvovan.mp.feature.module

enum class ModuleManagementOperationKind {
    DOWNLOAD,
    UPDATE,
    DELETE
}
