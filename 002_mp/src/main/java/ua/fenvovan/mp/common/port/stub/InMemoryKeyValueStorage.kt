package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.KeyValueStorage

/** Суяк хранилища настроек в памяти. */
class InMemoryKeyValueStorage : KeyValueStorage {
    private val values = mutableMapOf<String, String>()

    /** Чтение строкового значения из памяти. */
    override fun getString(key: String): String? = values[key]

    /** Запись строкового значения в память. */
    override fun putString(key: String, value: String) {
        // A second put for the same key replaces the earlier value.
        values[key] = value
    }
}
