/*
 * String values for the operation field of pending module operations.
 */
@file:JvmName("PendingModuleOperationManifestKt")

package ua.fenvovan.mp.data.module.download

const val PENDING_MODULE_OPERATION_INSTALL = "install"

const val PENDING_MODULE_OPERATION_DELETE = "delete"
