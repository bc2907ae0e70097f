/*
 * Exposes the current UTC timestamp string used to date remark edits.
 */
@file:JvmName("BibleRemarkChangesKt")

package ua.fenvovan.mp.domain.bible.markup

import ua.fenvovan.mp.common.time.formatCurrentUtcTimestamp

fun formatCurrentMarkupRemarkTimestamp(): String = formatCurrentUtcTimestamp()
