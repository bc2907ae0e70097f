/*
 * Adapts a DateTimeFormatter to (Long) -> String: invoke passes the timestamp to format and
 * returns the text it produces.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.DateTimeFormatter

internal class DateTimeFormatFunction(
    private val receiver: DateTimeFormatter,
) : (Long) -> String {
    override fun invoke(timestamp: Long): String = receiver.format(timestamp)
}
