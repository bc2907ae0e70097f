/*
 * Declares the Unicode byte order mark character, visible only inside this file.
 */
@file:JvmName("FenvoVanRegistryParserKt")

package ua.fenvovan.mp.data.module.registry

private const val JSON_BYTE_ORDER_MARK = '\uFEFF'
