package ua.fenvovan.mp.common.ui.input

// Скрывает клавиатуру при каждом полученном значении прокрутки.
internal class HideKeyboardOnScrollCollector<T>(
    private val hideKeyboard: () -> Unit,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The value is ignored, so every emission hides the keyboard, including false.
        hideKeyboard()
    }
}
