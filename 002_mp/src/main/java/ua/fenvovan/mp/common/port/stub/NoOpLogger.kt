package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.Logger

/** No-op суяк логгера: ничего не выводит. */
object NoOpLogger : Logger {
    /** Ничего не пишет, чтобы суяк не зависел от платформенного вывода (logcat / stdout). */
    override fun log(message: String) {
    }
}
