/*
 * Supplies the formatted current markup remark timestamp as a no-argument function object.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.bible.markup.formatCurrentMarkupRemarkTimestamp

private data object CurrentRemarkTimestampFunction : () -> String {
    override fun invoke(): String = formatCurrentMarkupRemarkTimestamp()
}
