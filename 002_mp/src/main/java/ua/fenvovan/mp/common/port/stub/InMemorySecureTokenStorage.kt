package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.SecureTokenStorage

/** Суяк secure storage, хранящий значения в памяти. */
class InMemorySecureTokenStorage : SecureTokenStorage {
    private val values = mutableMapOf<String, String>()

    /** Чтение защищённого значения из памяти. */
    override suspend fun read(key: String): String? = values[key]

    /** Запись защищённого значения в память. */
    override suspend fun write(key: String, value: String) {
        values[key] = value
    }

    /** Удаление защищённого значения из памяти. */
    override suspend fun delete(key: String) {
        // Deleting a missing key does nothing.
        values.remove(key)
    }

    /** Очистка всех защищённых значений из памяти. */
    override suspend fun clear() {
        // Removes every key at once, so reads return null until values are written again.
        values.clear()
    }
}
